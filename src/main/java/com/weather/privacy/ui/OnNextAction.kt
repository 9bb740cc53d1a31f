/*
 * Controls how an onboarding pager advances. Each action receives the GdprOnboardingActivity and
 * its ViewPager and carries a lookup string. Next moves forward one page with animation. Finish
 * starts the activity's onFinishIntent when it is set, then closes with RESULT_OK. NextOrFinish
 * chooses between the two by page position. NextOrFinishUpdateSystemSet first records completed
 * onboarding for one purpose id through the PrivacyManager on the io scheduler, then runs
 * NextOrFinish on the main thread.
 */
package com.weather.privacy.ui

import android.app.Activity
import android.support.v4.view.ViewPager
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

abstract class OnNextAction : UiAction {
    abstract operator fun invoke(activity: GdprOnboardingActivity, pager: ViewPager): Unit

    companion object {
        val Next: OnNextAction = object : OnNextAction() {
            override fun invoke(activity: GdprOnboardingActivity, pager: ViewPager) {
                pager.setCurrentItem(pager.currentItem + 1, true)
            }

            override fun getLookupString(): String {
                return "Next_Next"
            }
        }
        val Finish: OnNextAction = object : OnNextAction() {
            override fun invoke(activity: GdprOnboardingActivity, pager: ViewPager) {
                if (activity.onFinishIntent != null) {
                    activity.startActivity(activity.onFinishIntent)
                }
                activity.setResult(Activity.RESULT_OK, activity.onFinishIntent)
                activity.finish()
            }

            override fun getLookupString(): String {
                return "Next_Finish"
            }
        }
        val NextOrFinish: OnNextAction = object : OnNextAction() {
            override fun invoke(activity: GdprOnboardingActivity, pager: ViewPager) {
                // With 3 pages, items 0 and 1 advance (1 + 1 = 2 < 3) and item 2 finishes; a
                // missing adapter counts as 0 pages, so the action finishes.
                if (pager.currentItem + 1 < (pager.adapter?.count ?: 0)) {
                    Next(activity, pager)
                } else {
                    Finish(activity, pager)
                }
            }

            override fun getLookupString(): String {
                return "Next_Next_Or_Finish"
            }
        }
    }

    class NextOrFinishUpdateSystemSet(private val purposeId: String) : OnNextAction() {
        override fun invoke(activity: GdprOnboardingActivity, pager: ViewPager) {
            // Only a successful completion moves on; the error handler is empty, so a failed
            // update leaves the pager on its current page.
            activity.getPrivacyManager().flatMapCompletable({ privacyManager ->
                privacyManager.onCompletedOnboarding(purposeId)
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({
                NextOrFinish(activity, pager)
            }, { })
        }

        override fun getLookupString(): String {
            // Embeds purposeId so each purpose yields a distinct lookup string.
            return "Next_Next_Or_Finish_Update_System_Set_$purposeId"
        }
    }
}
