package interfaces;

import io.reactivex.Completable;
import io.reactivex.Maybe;

import models.RestrictionModel;

/**
 * Restriction table access, implemented by hand in RestrictionInterface_Impl and handed out by
 * MainDatabase.restrictionInterface().
 */
public interface RestrictionInterface {
    Completable insert(RestrictionModel restrictionModel);

    Completable delete(RestrictionModel restrictionModel);

    Maybe<RestrictionModel> select();

    /**
     * Varargs, so category may hold no values at all; the matching rule lives in
     * RestrictionInterface_Impl.
     */
    Maybe<RestrictionModel> select(String url, String... category);
}
