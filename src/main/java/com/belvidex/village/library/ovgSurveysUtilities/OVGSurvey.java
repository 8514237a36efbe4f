/*
 * Holds two ints, a survey id and an opening id. OVGSurveyDialog dedupes its queue by the first
 * and looks surveys up by the second.
 */
package com.belvidex.village.library.ovgSurveysUtilities;

public class OVGSurvey {

    int idQuestionariosOVG;
    int fk_idAberturaQuestionarioOVG;

    //--------------------------------------------------------------------------------------------//
    public OVGSurvey(int idquestionariosovg, int id_abertura) {
        this.idQuestionariosOVG = idquestionariosovg;
        this.fk_idAberturaQuestionarioOVG = id_abertura;
    }
}
