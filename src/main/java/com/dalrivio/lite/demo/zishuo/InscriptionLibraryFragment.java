package com.dalrivio.lite.demo.zishuo;

/**
 * The inscription library of the text-video screen: its pages (InscriptionFragment) and the
 * detail page (InscriptionDetailFragment) report through its Callback. Only the callback is used
 * in the tree.
 */
public class InscriptionLibraryFragment {

    public interface Callback {
        /**
         * The detail page was left.
         */
        void onBack();

        /**
         * The shown inscription was applied (ZishuoState's subtitles hold it).
         */
        void onApply();
    }
}
