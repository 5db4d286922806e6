/*
 * Shows a subscription offer screen and fills its button and pricing text from the "price" and
 * "caller" intent extras and from whether the user has subscribed before. Tapping subscribe starts
 * the billing flow through purchaseManager. When onPurchaseResult reports back, failures and
 * subscriptions are logged and the screen is left. Closing, back and dialog dismissal also leave
 * the screen, and MainActivity is reopened only when caller is "INTRO".
 */
package com.pridatix.edit

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.pridatix.phed.R

class SubActivity : BaseActivity(), View.OnClickListener, PurchaseManager.PurchaseListener
{
    private val TAG = "SubActivity"
    private val debug = false

    private lateinit var butClose :Button
    private lateinit var butSubscribe :Button

    private lateinit var price :String
    private lateinit var caller :String
    // Set only after launchBillingFlow returns 0 and never cleared here, so later clicks are
    // ignored until the screen closes.
    private var subscribing = false

    private fun leaveScreen()
    {
        // When the screen was opened from the intro, the main screen must be started explicitly;
        // other callers just return to the activity below.
        if (caller == "INTRO")
            startActivity(Intent(this, MainActivity::class.java))
        finish()
    }

    override fun onDialogDismissed(type :String)
    {
        leaveScreen()
    }

    override fun onPurchaseResult(ok :Boolean, code :Int)
    {
        if (debug) Log.d(TAG, "onBillingFlowDone ok " + ok + ", code " + code)
        if (!ok) logError("SUB_" + code)
        // Checked whatever ok is, so a subscription is logged whenever purchaseManager reports
        // one, even alongside an error code.
        if (purchaseManager.isSubscribed()) logEvent("subbed", caller)
        leaveScreen()
    }

    override fun onBackPressed()
    {
        leaveScreen()
    }

    override fun onClick(view: View)
    {
        // Blocks a second billing flow, and closing, while one is in progress.
        if (subscribing) return

        if (view == butClose)
        {
            if (caller == "INTRO")
                startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
        else if (view == butSubscribe)
        {
            val code = purchaseManager.launchBillingFlow(this)
            // Any nonzero code counts as a failed start: a message is shown and the user stays on
            // this screen.
            if (code == 0) subscribing = true
            else
            {
                showMessage(R.string.msg_err_subscribe)
                logError("SUB_START_$caller")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sub)

        // Both extras are required; if one is missing, the !! throws and the activity fails during
        // creation.
        price = getIntent().getStringExtra("price")!!
        caller = getIntent().getStringExtra("caller")!!

        butClose = findViewById(R.id.close)
        butClose.setOnClickListener(this)

        butSubscribe = findViewById(R.id.subscribe)
        butSubscribe.setOnClickListener(this)

        val pricing = findViewById<TextView>(R.id.pricing)

        if (purchaseManager.hasNeverSubscribed())
        {
            butSubscribe.setText(R.string.subbox_button_new)
            pricing.setText(String.format(resources.getString(R.string.subbox_fmt_pricing_new), price))
        }
        else
        {
            butSubscribe.setText(R.string.subbox_button_old)
            pricing.setText(String.format(resources.getString(R.string.subbox_fmt_pricing_old), price))

            // Returning subscribers get no trial text, and zeroing its top margin removes the gap
            // it would otherwise leave.
            val trial = findViewById<TextView>(R.id.trial)
            trial.text = ""
            val trialLayout = trial.layoutParams as ConstraintLayout.LayoutParams
            trialLayout.topMargin = 0
            trial.layoutParams = trialLayout
        }

        if (debug) Log.d(TAG, "price '" + price + "', caller '" + caller + "'")
    }
}
