package com.veldetia.smpl.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.Resources;

import com.veldetia.smpl.net.JobRunner;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The display rules of the support formatters: prices and discounts, storage units, ISO dates and periods.
 */
@RunWith(RobolectricTestRunner.class)
public class FormattersTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        JobRunner.reset();
    }

    @Test
    public void pricesShowTheCurrencyAndDiscountsTheSavedPercentage() {
        PriceFormatter prices = PriceFormatter.getInstance(context);
        assertTrue(prices.formatCurrency(12.5f).contains("Tk"));
        assertTrue(prices.formatCurrency(12.5f).contains("12.5"));
        assertFalse(prices.formatInteger(12.6f).contains("."));
        assertTrue(prices.formatInteger(12.6f).contains("13"));
        assertEquals("3.00", prices.formatNumber(3f));

        assertEquals(25, PriceFormatter.calculateDiscount(75f, 100f));
        assertEquals(100, PriceFormatter.calculateDiscount(0f, 100f));
        assertEquals(0, PriceFormatter.calculateDiscount(120f, 100f));
        assertEquals(0, PriceFormatter.calculateDiscount(50f, 0f));
    }

    @Test
    public void storageUnitsUseTheSystemsShortNamesOrTheUnitInCapitals() {
        assertEquals(systemUnit("megabyteShort", "MB"), StorageUnitFormatter.localizeUnit("mb"));
        assertEquals(systemUnit("gigabyteShort", "GB"), StorageUnitFormatter.localizeUnit("GB"));
        assertEquals(systemUnit("byteShort", "BYTES"), StorageUnitFormatter.localizeUnit("bytes"));
        assertEquals("com.veldetia.smpl.util.Formatter.UNDEF", StorageUnitFormatter.localizeUnit(null));
    }

    private static String systemUnit(String name, String missing) {
        Resources system = Resources.getSystem();
        int id = system.getIdentifier(name, "string", "android");
        return id == 0 ? missing : system.getString(id);
    }

    @Test
    public void isoDatesAndPeriodsParseAndShowInTheLargestUnit() {
        assertEquals(new DateTime(2016, 7, 13, 6, 34, 54, 132, DateTimeZone.UTC).getMillis(),
                IsoDateUtils.parseDateTime("2016-07-13T08:34:54.132+02:00"));
        assertEquals(120000L, IsoDateUtils.parsePeriodMillis("PT2M"));
        assertEquals(0L, IsoDateUtils.parsePeriodMillis("two minutes"));

        assertEquals("7 days", IsoDateUtils.formatPeriod(context, "P1W").toString());
        assertEquals("1 day", IsoDateUtils.formatPeriod(context, "P1D").toString());
        assertEquals("3 hours", IsoDateUtils.formatPeriod(context, "PT3H").toString());
        assertEquals("min", IsoDateUtils.formatPeriod(context, "PT30M").shortUnit);
        assertEquals("Wednesday", IsoDateUtils.dayName(new DateTime(2016, 7, 13, 0, 0)));

        // a window from 22:00 to 02:00 spans midnight
        assertTrue(DateFormatHelper.isWithinWindow(new DateTime(2016, 7, 13, 23, 0), 22, 2, 0, 0));
        assertTrue(DateFormatHelper.isWithinWindow(new DateTime(2016, 7, 13, 1, 0), 22, 2, 0, 0));
        assertFalse(DateFormatHelper.isWithinWindow(new DateTime(2016, 7, 13, 12, 0), 22, 2, 0, 0));
        assertEquals(8, DateFormatHelper.parseHour("08:30"));
        assertEquals(30, DateFormatHelper.parseMinute("08:30"));
        assertEquals(-1, DateFormatHelper.parseHour("0830"));
    }
}
