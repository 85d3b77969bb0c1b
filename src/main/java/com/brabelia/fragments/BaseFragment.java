/*
 * The base fragment, and the callback interface host activities implement to receive navigation
 * requests by action, fragment id or fragment instance.
 */
package com.brabelia.fragments;

import android.support.v4.app.Fragment;

import com.brabelia.types.AccionType;

public class BaseFragment extends Fragment {

	public static interface OnFragmentInteractionListener {
	      public void onFragmentInteraction(AccionType accion);

	      public void onFragmentInteraction(String idFragment);

	      public void onFragmentInteraction(Fragment fragment);
	}

   public static final String ARG_SECTION_NUMBER = "ARG_SECTION_NUMBER";

   /**
    * Does nothing here; subclasses may override it to set the bar text.
    */
   protected void setTextoBarra(String text) {
   }

}
