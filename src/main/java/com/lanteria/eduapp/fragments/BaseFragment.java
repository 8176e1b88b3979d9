/*
 * Gives fragments the running application cast to LanteriaApp; call it only while the fragment is
 * attached to an activity.
 */
package com.lanteria.eduapp.fragments;

import com.actionbarsherlock.app.SherlockFragment;
import com.lanteria.eduapp.LanteriaApp;

public class BaseFragment extends SherlockFragment {

    public LanteriaApp getExtendedApplication() {
        return (LanteriaApp) getActivity().getApplication();
    }
}
