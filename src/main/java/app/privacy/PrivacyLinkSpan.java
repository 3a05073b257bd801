/*
 * Draws a span of text as an underlined blue link. Tapping it opens the privacy screen with the
 * app's transition animation.
 */
package app.privacy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.syveria.ledwifiweather.view.PrivacyActivity;

import app.res.TransitionRes;

public class PrivacyLinkSpan extends ClickableSpan {
    private Context context;

    public PrivacyLinkSpan(Context context, String link) {
        this.context=context;

    }

    @Override
    public void onClick(View view) {
        // The context must be an Activity, because it is cast to one for the transition after the
        // screen is started.
        context.startActivity(new Intent(context, PrivacyActivity.class));
        ((Activity)context).overridePendingTransition(TransitionRes.enterAnim,TransitionRes.exitAnim);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(Color.parseColor("#00A2FF"));// 文本颜色
        ds.setUnderlineText(true);// 下划线
    }
}
