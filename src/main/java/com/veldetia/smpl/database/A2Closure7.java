package com.veldetia.smpl.database;

import com.veldetia.smpl.pojo.AvailabilityItem;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class A2Closure7 extends TypeToken<List<AvailabilityItem>>
{
    final DatabaseHelper databaseHelper;

    public A2Closure7(final DatabaseHelper databaseHelper) {
        this.databaseHelper = databaseHelper;
    }
}
