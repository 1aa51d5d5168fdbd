/*
 * Base for fragments that receive characteristic values through notice and call their host through
 * MainListener.
 */
package com.valnera.app.ty.cardspremote.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import java.util.UUID;

public abstract class BaseFragment extends Fragment {

    protected MainListener mMainListener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement MainListener makes this cast throw ClassCastException.
        mMainListener = (MainListener) context;
    }

    public abstract void notice(String address, UUID uuid, byte[] value);
}
