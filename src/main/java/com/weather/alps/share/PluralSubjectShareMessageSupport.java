package com.weather.alps.share;

import android.content.Context;
import android.support.annotation.StringRes;

/**
 * The subject and the closing line of a shared message about one or more items: the single
 * subject for one item, the plural one for more.
 */
public class PluralSubjectShareMessageSupport {
    private final Context context;
    @StringRes private final int subjectId;
    @StringRes private final int pluralSubjectId;
    @StringRes private final int footerId;
    private final int count;

    public PluralSubjectShareMessageSupport(final Context context, @StringRes final int subjectId, @StringRes final int pluralSubjectId,
                                            @StringRes final int footerId, final int count) {
        this.context = context;
        this.subjectId = subjectId;
        this.pluralSubjectId = pluralSubjectId;
        this.footerId = footerId;
        this.count = count;
    }

    public String getSubject() {
        return context.getString(count > 1 ? pluralSubjectId : subjectId);
    }

    /**
     * @return the message with the closing line below it
     */
    public String getText(final String message) {
        return message + "\n\n" + context.getString(footerId);
    }
}
