/*
 * Gson TypeToken subclass that captures List<AvailabilityItem> so Gson can deserialize into a
 * typed list; it also keeps a DatabaseHelper reference.
 */
package com.veldetia.smpl.database;

import com.veldetia.smpl.pojo.AvailabilityItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class AvailabilityListType extends TypeToken<List<AvailabilityItem>>
{
    final DatabaseHelper databaseHelper;

    public AvailabilityListType(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }
}
