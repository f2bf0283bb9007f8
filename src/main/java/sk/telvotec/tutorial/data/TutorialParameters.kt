/*
 * Parcelize generates Parcelable code for these parameters holding a mutable position.
 */
package sk.telvotec.tutorial.data

import kotlinx.parcelize.Parcelize
import sk.telvotec.base.base.activity.AndroidParameters

@Parcelize
data class TutorialParameters(var position: Int): AndroidParameters
