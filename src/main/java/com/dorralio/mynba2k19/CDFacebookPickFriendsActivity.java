/*
 * Holds a static reference to the CDFacebookGlue instance, which CDFacebookGlue.onCreate sets
 * through setFacebookGlue.
 */
package com.dorralio.mynba2k19;

import android.support.v4.app.FragmentActivity;

public class CDFacebookPickFriendsActivity extends FragmentActivity {
    private static CDFacebookGlue mFacebookGlue = null;
    private static String mTitleText = null;

    public static void setFacebookGlue(CDFacebookGlue facebookGlue)
    {
        mFacebookGlue = facebookGlue;
    }
}
