/*
 * Runs a six-page tutorial in a ViewPager2 and drives one shared Lottie animation and the two
 * bottom buttons from the pager's page-change callback. onCreate inflates the binding, builds the
 * pager, registers the NFC test result launcher and wires the buttons. The callback keeps
 * selectedPage in step with the pager, and the Continue button reads it to decide between
 * advancing and starting the NFC test. A RESULT_OK from that test closes the tutorial.
 */
package sk.telvotec.tutorial.ui.tutorial

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.airbnb.lottie.LottieDrawable

import org.koin.core.component.inject

import sk.telvotec.base.base.activity.NoHandler
import sk.telvotec.base.utils.common.AppUtils
import sk.telvotec.base.utils.managers.preferences.Preferences
import sk.telvotec.core.R.string
import sk.telvotec.tutorial.R
import sk.telvotec.tutorial.data.TutorialParameters
import sk.telvotec.tutorial.databinding.ActivityTutorialBinding
import sk.telvotec.tutorial.di.koinComponent.TutorialKoinComponent
import sk.telvotec.tutorial.ui.nfcTest.EIDNfcTestActivity

class EIDTutorialActivity :
    AppCompatActivity(R.layout.activity__tutorial),
    NoHandler,
    TutorialKoinComponent {

    @Keep
    companion object {
        fun createIntent(context: Context) =
            Intent(context, EIDTutorialActivity::class.java)

        /**
         * Sets the adapter's page count. The Continue handler and the page callback hardcode 5 as
         * the last page, so changing this count means updating both.
         */
        const val TUTORIAL_STEP_COUNT = 6
    }

    private val preferences: Preferences by inject()

    /**
     * Runs before onCreate, so the lazily injected Preferences is read here first. A null
     * selectedLocale leaves newBase unchanged.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(
            preferences.selectedLocale?.let { AppUtils.setLocale(newBase, it) } ?: newBase
        )
    }

    lateinit var nfcTestActionLauncher: ActivityResultLauncher<Intent>

    lateinit var binding: ActivityTutorialBinding

    /**
     * Written only by onPageSelected. It starts at 0, matching the pager's first page.
     */
    var selectedPage = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTutorialBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setViewPager()

        // Registered during onCreate, as the Activity Result API requires registration before the
        // activity is started. Any result other than RESULT_OK leaves the user on the last
        // tutorial page.
        nfcTestActionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            if (it.resultCode == Activity.RESULT_OK)
                finish()
        }

        binding.btnClose.setOnClickListener {
            finish()
        }
        binding.btnContinue.setOnClickListener {
            // The last page launches the NFC test instead of advancing
            if (selectedPage == 5) {
                nfcTestActionLauncher.launch(EIDNfcTestActivity.createIntent(this))
            } else {
                // Only reached on pages 0 to 4, so the new index stays within 0 to 5.
                binding.viewPager.currentItem = binding.viewPager.currentItem + 1
            }
        }
    }

    fun setViewPager() {
        val pagerAdapter = TutorialPagerAdapter(this)
        binding.viewPager.adapter = pagerAdapter
        binding.stepPagerIndicator.attachTo(binding.viewPager)

        binding.animTutorial.apply {
            // Loaded once. Each page then plays a different frame range of this single file.
            setAnimation("anim_tutorial.json")
        }
        binding.viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                selectedPage = position
                // Each animated branch cancels the running animation and resets repeat, speed and
                // progress before setting its range, so a looping segment from the previous page
                // does not carry over. Only pages 0, 1 and 3 switch between the card layout and
                // the animation. Pages 2, 4 and 5 rely on being reached from a neighbour that
                // already shows the animation.
                when (position) {
                    0 -> {
                        // INVISIBLE rather than GONE keeps the view's space, so the layout does
                        // not shift when pages 1 and 3 swap it back.
                        binding.animTutorial.visibility = View.INVISIBLE
                        binding.layoutTutorialIdCard.visibility = View.VISIBLE
                        binding.btnClose.visibility = View.GONE
                        binding.btnContinue.text = getString(string.tutorial_Next)
                    }

                    1 -> {
                        binding.layoutTutorialIdCard.visibility = View.INVISIBLE
                        binding.animTutorial.visibility = View.VISIBLE
                        binding.animTutorial.apply {
                            cancelAnimation()
                            repeatCount = 0
                            repeatMode = LottieDrawable.RESTART
                            speed = 1f
                            progress = 0f
                            // With repeatCount 0 and speed 1, frames 7 to 41 play forward once and
                            // stop.
                            setMinAndMaxFrame(7, 41)
                            playAnimation()
                        }
                        binding.btnClose.visibility = View.GONE
                        binding.btnContinue.text = getString(string.tutorial_Next)
                    }

                    2 -> {
                        binding.animTutorial.apply {
                            cancelAnimation()
                            // Loops frames 49 to 72 forward and back at 0.6 speed until the page
                            // changes.
                            repeatCount = LottieDrawable.INFINITE
                            repeatMode = LottieDrawable.REVERSE
                            speed = 0.6f
                            progress = 0f
                            setMinAndMaxFrame(49, 72)
                            playAnimation()
                        }
                        binding.btnClose.visibility = View.GONE
                        binding.btnContinue.text = getString(string.tutorial_Next)
                    }

                    3 -> {
                        binding.layoutTutorialIdCard.visibility = View.INVISIBLE
                        binding.animTutorial.visibility = View.VISIBLE
                        binding.animTutorial.apply {
                            cancelAnimation()
                            repeatCount = 1
                            repeatMode = LottieDrawable.REVERSE
                            // Negative speed runs the 7 to 41 segment backward. With repeatCount 1
                            // and REVERSE, it then makes one more pass in the opposite direction.
                            speed = -1f
                            progress = 0f
                            setMinAndMaxFrame(7, 41)
                            playAnimation()
                        }
                        binding.btnClose.visibility = View.GONE
                        binding.btnContinue.text = getString(string.tutorial_Next)
                    }

                    4 -> {
                        binding.animTutorial.apply {
                            cancelAnimation()
                            repeatCount = LottieDrawable.INFINITE
                            repeatMode = LottieDrawable.RESTART
                            speed = 1f
                            progress = 0f
                            // Restarts frames 114 to 166 from the start on every loop.
                            setMinAndMaxFrame(114, 166)
                            playAnimation()
                        }
                        binding.btnClose.visibility = View.GONE
                        binding.btnContinue.text = getString(string.tutorial_Next)
                    }
                    5 -> {
                        binding.animTutorial.apply {
                            cancelAnimation()
                            repeatCount = 0
                            repeatMode = LottieDrawable.RESTART
                            speed = 1f
                            progress = 0f
                            // The final page plays frames 170 to 233 once. It also shows the close
                            // button and relabels Continue, because that button now launches the
                            // NFC test.
                            setMinAndMaxFrame(170, 233)
                            playAnimation()
                        }
                        binding.btnClose.visibility = View.VISIBLE
                        binding.btnContinue.text = getString(string.tutorial_TryItOut)
                    }
                }
            }
        })
    }

    /**
     * Creates each page's fragment from its position. FragmentStateAdapter may destroy off-screen
     * fragments and recreate them through createFragment, so each page's content must come from
     * the TutorialParameters built here.
     */
    inner class TutorialPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {

        override fun getItemCount(): Int = TUTORIAL_STEP_COUNT

        override fun createFragment(position: Int): Fragment = EIDTutorialFragment.newInstance(TutorialParameters(position))
    }
}
