/*
 * Stand-in for the in-app billing helper (a billing service, not part of this project): no
 * purchase is ever made, so it handles no activity result.
 */
package jp.lanteno.us.android.lulodaruma.util;

import android.content.Intent;

public class IabHelper {

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
