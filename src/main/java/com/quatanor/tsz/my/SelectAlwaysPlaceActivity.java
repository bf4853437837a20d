/*
 * Reuses the city picker as it is, changing only its finish animation to a slide out to the right.
 */
package com.quatanor.tsz.my;

import com.quatanor.tsz.R;
import com.quatanor.tsz.home.city.SelectCityActivity;

public class SelectAlwaysPlaceActivity extends SelectCityActivity{


@Override
protected int[] getThisActivityFinishAnimation() {
	return new int[]{R.anim.background_slide_out_right,R.anim.slide_out_right};
}
}
