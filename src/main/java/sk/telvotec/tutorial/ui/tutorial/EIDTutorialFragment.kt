/*
 * Shows one page of an eID tutorial. The factory stores the tutorial parameters, and once the view
 * is ready, their position picks the text for the single message view. Position 0 gets styled text
 * with an inline logo, positions 1 to 5 get plain strings, and any other position leaves the text
 * as the layout set it.
 */
package sk.telvotec.tutorial.ui.tutorial

import android.graphics.drawable.Drawable
import android.text.SpannableString
import android.text.Spanned
import android.text.style.DynamicDrawableSpan
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.core.content.res.ResourcesCompat

import sk.telvotec.base.base.activity.NoHandler
import sk.telvotec.base.base.fragment.BaseFragment
import sk.telvotec.core.R
import sk.telvotec.tutorial.data.TutorialParameters
import sk.telvotec.tutorial.databinding.FragmentEidTutorialBinding

class EIDTutorialFragment : BaseFragment<FragmentEidTutorialBinding, NoHandler>() {

    /**
     * Must be set, as newInstance does, before onViewReady reads its position.
     */
    var tutorialParameters: TutorialParameters by notNullParameter()


    companion object {

        fun newInstance(tutorialParameters: TutorialParameters): EIDTutorialFragment {
            return EIDTutorialFragment().apply {
                this.tutorialParameters = tutorialParameters
            }
        }

    }

    // Replaces the %icon% placeholder in the first page text with the eID logo.
    fun getIDText(): SpannableString {
        val pageText: String = getString(R.string.tutorial_Page1)
        val spannableText = SpannableString(pageText)
        val imageID = R.drawable.eid_logo
        // Bounds are set to the drawable's intrinsic size so the ImageSpan has a size to draw at.
        val drawable: Drawable? =
            ResourcesCompat.getDrawable(resources, imageID, null)?.apply {
                setBounds(0, 0, intrinsicWidth, intrinsicHeight)
            }
        val span = drawable?.let { ImageSpan(it, DynamicDrawableSpan.ALIGN_BOTTOM) }
        // The page text must contain the placeholder, since indexOf returns -1 when it is absent.
        val index: Int = pageText.indexOf("%icon%")
        // The image covers the whole placeholder, so for "Tap %icon% now" the index is 4 and the
        // span covers 4 to 10.
        spannableText.setSpan(span, index, index + "%icon%".length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)

        return spannableText
    }

    override fun getViewBinding(inflater: LayoutInflater, container: ViewGroup?): FragmentEidTutorialBinding {
        return FragmentEidTutorialBinding.inflate(inflater, container, false)
    }

    override fun onViewReady() {
        // With no else branch, unmatched positions set no text.
        when (tutorialParameters.position) {
            0 -> {
                binding.txtTutorialMessage.text = getIDText()
            }
            1 -> {
                binding.txtTutorialMessage.text = getString(R.string.tutorial_Page2)
            }
            2 -> {
                binding.txtTutorialMessage.text = getString(R.string.tutorial_Page3)
            }
            3 -> {
                binding.txtTutorialMessage.text = getString(R.string.tutorial_Page4)
            }
            4 -> {
                binding.txtTutorialMessage.text = getString(R.string.tutorial_Page5)
            }
            5 -> {
                binding.txtTutorialMessage.text = getString(R.string.tutorial_Page6)
            }
        }
    }



}
