/*
 * Marker type for parameter objects that must be Parcelable, adding nothing.
 */
package sk.telvotec.base.base.activity;

import android.os.Parcelable;

public interface AndroidParameters extends Parcelable {

}
