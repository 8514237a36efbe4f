package com.belvidex.village.inquiries;

import com.belvidex.village.VirtualGymGenericWebViewFragment;

/**
 * Answers an inquiry, or shows the answers given, in a WebView: the inquiry's "url" argument is
 * loaded by VirtualGymGenericWebViewFragment, which this screen is (a Fragment despite its name).
 */
public class VirtualGymAnswerInquiryActivity extends VirtualGymGenericWebViewFragment {
}
