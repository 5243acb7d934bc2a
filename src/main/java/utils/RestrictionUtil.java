/*
 * Wraps RestrictionInterface from the shared MainDatabase. insertRestriction and deleteRestriction
 * run on Schedulers.single() without waiting, while both selectRestriction overloads block until a
 * row or null is returned.
 */
package utils;

import android.content.Context;

import databases.MainDatabase;

import interfaces.RestrictionInterface;

import io.reactivex.schedulers.Schedulers;

import models.RestrictionModel;

public class RestrictionUtil {
    public RestrictionUtil() {}

    public void deleteRestriction(RestrictionModel restrictionModel) {
        getInterface(null)
                .delete(restrictionModel)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    /**
     * The context goes straight to MainDatabase.getInstance. Only selectRestriction(Context)
     * supplies one, and every other method passes null.
     */
    private RestrictionInterface getInterface(Context context) {
        return MainDatabase.getInstance(context).restrictionInterface();
    }

    public void insertRestriction(RestrictionModel restrictionModel) {
        getInterface(null)
                .insert(restrictionModel)
                .subscribeOn(Schedulers.single())
                .subscribe();
    }

    /**
     * Returns the restriction with the lowest uid, or null when the table is empty, since
     * blockingGet on an empty Maybe yields null.
     */
    public RestrictionModel selectRestriction(Context context) {
        return getInterface(context)
                .select()
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }

    /**
     * Returns the first row whose url equals the argument and whose category is among those given,
     * or null if none matches.
     */
    public RestrictionModel selectRestriction(String url, String... category) {
        return getInterface(null)
                .select(url, category)
                .subscribeOn(Schedulers.single())
                .blockingGet();
    }
}
