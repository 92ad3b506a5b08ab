/*
 * Stand-in for the ad service's banner, which is not served here: a plain view at the foot of an
 * album screen that shows a solid placeholder and counts the ads it was asked to load.
 */
package ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdBanner extends View {
    private int loadCount;

    public AdBanner(Context context) {
        super(context);
        setBackgroundColor(Color.LTGRAY);
        setMinimumHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    // As high as a banner, whatever room it is offered
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    // Asks for a new ad
    public void loadAd() {
        loadCount++;
        invalidate();
    }

    public int getLoadCount() {
        return loadCount;
    }
}
