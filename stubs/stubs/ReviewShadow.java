package stubs;

import android.content.Context;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's review screen: ReviewManagerFactory.create hands out play core's
 * own FakeReviewManager (a Robolectric shadow, registered for every run in robolectric.properties).
 */
@Implements(ReviewManagerFactory.class)
public class ReviewShadow {

    @Implementation
    public static ReviewManager create(Context context) {
        return new FakeReviewManager(context);
    }
}
