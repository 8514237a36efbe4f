/*
 * Turns dates stored as yyyy-MM-dd text into a day, full month name and four-digit year string for
 * display. Both public methods first build any formatter that is still missing. Each uses the
 * login activity's locale when it is set and the default locale otherwise, and keeps that locale
 * once built. Text that cannot be parsed is returned unchanged.
 */
package com.belvidex.village.library;

import com.belvidex.village.login.VirtualGymMainLoginActivity;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DatesUtilities
{

    private static SimpleDateFormat simpleDateFormatDateDataBase;
    private static SimpleDateFormat simpleDateFormatDateDisplayExt;
    private static SimpleDateFormat simpleDateFormatDateDisplayExt2;


    /**
     * Each formatter is created once, the first time it is found null. Later changes to myLocale
     * do not reach a formatter that already exists.
     */
    private static void setDateFormats()
    {

        if (simpleDateFormatDateDataBase == null)
        {
            if (VirtualGymMainLoginActivity.myLocale!=null)
            {
                simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd", VirtualGymMainLoginActivity.myLocale);
            }
            else
            {
                simpleDateFormatDateDataBase = new SimpleDateFormat("yyyy-MM-dd");
            }
        }


        if (simpleDateFormatDateDisplayExt == null)
        {
            if (VirtualGymMainLoginActivity.myLocale!=null)
            {
                simpleDateFormatDateDisplayExt = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.myLocale);
            }
            else
            {
                simpleDateFormatDateDisplayExt = new SimpleDateFormat("dd MMMM yyyy");
            }
        }

        if (simpleDateFormatDateDisplayExt2 == null)
        {
            if (VirtualGymMainLoginActivity.myLocale!=null)
            {
                simpleDateFormatDateDisplayExt2 = new SimpleDateFormat("dd MMMM yyyy", VirtualGymMainLoginActivity.myLocale);
            }
            else
            {
                simpleDateFormatDateDisplayExt2 = new SimpleDateFormat("dd MMMM yyyy");
            }
        }

    }


    /**
     * Parses with the yyyy-MM-dd formatter and reformats with the dd MMMM yyyy one. Any exception
     * is swallowed, so the caller gets the original text back.
     */
    public static String convertDateToExt(String date)
    {

        setDateFormats();

        try
        {
            Date date2 = simpleDateFormatDateDataBase.parse(date);
            date = simpleDateFormatDateDisplayExt.format(date2);
        }
        catch (Exception e)
        {

        }

        return date;

    }

    /**
     * Follows the same steps as convertDateToExt but through its own display formatter, which is
     * built with the same pattern.
     */
    public static String convertDateToExt2(String date)
    {

        setDateFormats();

        try
        {
            Date date2 = simpleDateFormatDateDataBase.parse(date);
            date = simpleDateFormatDateDisplayExt2.format(date2);
        }
        catch (Exception e)
        {

        }

        return date;

    }

}
