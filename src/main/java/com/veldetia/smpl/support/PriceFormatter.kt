/*
 * Formats prices as currency or as plain numbers in the default locale, with the currency symbol
 * taken from app resources, and computes discount percentages. getInstance passes the context to a
 * LazyValue holder, with the private constructor as creator. The constructor builds the formats
 * and subscribes to the event bus so that a locale change rebuilds them.
 */
package com.veldetia.smpl.support

import android.content.Context
import bd.com.robi.comptelfwd.smpl.R
import com.veldetia.smpl.event.DeviceStateEvent
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.NumberFormat

class PriceFormatter private constructor (context: Context) {

    companion object {
        @JvmStatic fun getInstance (context: Context) : PriceFormatter = holder.create(context)

        // Percentage saved from the base price; 100 when the actual price is not positive
        @JvmStatic fun calculateDiscount(priceActual: Float, priceBase: Float): Int {
            // A base price that is not positive gives 0, as does an actual price at or above the
            // base; for example, actual 75 and base 100 give round(100 - 7500 / 100) = 25.
            return if (priceBase > 0) {
                if (priceActual > 0) {
                    if (priceBase > priceActual) Math.round(100 - (priceActual * 100) / priceBase)
                    else 0
                } else 100
            } else 0
        }

        private val holder : Holder = Holder(::PriceFormatter)
    }

    private class Holder(creator: (Context) -> PriceFormatter) : LazyValue<PriceFormatter, Context>(creator) {
        fun create (arg: Context) = get(arg)
    }

    private val fractionDigits: Int = 2
    private var integerFractionDigits: Int = 0

    private var appContext : Context

    private lateinit var mDecimalFormat: DecimalFormat
    private lateinit var mIntegerFormat: DecimalFormat
    private lateinit var mNumberFormat: NumberFormat

    init {
        // Only the application context is kept, so the instance holds no reference to an activity
        // passed in.
        appContext = context.applicationContext
        initFormats()
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    @Subscribe
    fun onEvent(event: DeviceStateEvent) {
        if (DeviceStateEvent.DeviceStateEventType.LOCALE_CHANGED == event.type) {
            initFormats()
        }
    }

    private fun initFormats() {
        // Both currency formats share these default-locale symbols and differ only in fraction
        // digits: 2 for formatCurrency and 0 for formatInteger.
        val appSymbols : DecimalFormatSymbols = DecimalFormatSymbols.getInstance()
        appSymbols.currencySymbol = appContext.resources.getString(R.string.currency)

        mDecimalFormat = NumberFormat.getCurrencyInstance() as DecimalFormat
        mDecimalFormat.decimalFormatSymbols = appSymbols
        mDecimalFormat.maximumFractionDigits = fractionDigits

        mIntegerFormat = NumberFormat.getCurrencyInstance() as DecimalFormat
        mIntegerFormat.decimalFormatSymbols = appSymbols
        mIntegerFormat.maximumFractionDigits = integerFractionDigits

        // Minimum and maximum fraction digits are both two, so 3 formats as 3.00 in a locale that
        // uses a dot separator.
        mNumberFormat = NumberFormat.getNumberInstance()
        mNumberFormat.maximumFractionDigits = fractionDigits
        mNumberFormat.minimumFractionDigits = fractionDigits
    }

    fun formatCurrency(cost: Float): String = mDecimalFormat.format(cost)

    fun formatInteger(cost: Float): String = mIntegerFormat.format(cost)

    fun formatNumber(cost: Float): String = mNumberFormat.format(cost)
}
