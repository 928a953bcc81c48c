/*
 * Builds an oval drawable filled with one colour and draws a single string centred in its bounds.
 * The Builder collects text colour, typeface, bold, font size and intrinsic size. build passes
 * those to the constructor, which copies the values into the new drawable together with the text
 * and fill colour, so one Builder can make several drawables. beginConfig and endConfig return the
 * builder unchanged.
 */
package com.ellazo.view;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;

/**
 * A text on a filled circle, for initials and count badges:
 * builder().beginConfig().textColor(..).fontSize(..).width(..).height(..).endConfig().build(text, color).
 */
public class AvatarPlaceholder extends ShapeDrawable {

    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String text;
    final int fontSize;

    AvatarPlaceholder(Builder config, String text, int color) {
        super(new OvalShape());
        getPaint().setColor(color);
        // Width and height default to -1, which Drawable treats as having no intrinsic size, so
        // the drawable then takes the bounds its host gives it.
        setIntrinsicWidth(config.width);
        setIntrinsicHeight(config.height);
        this.text = text;
        fontSize = config.fontSize;
        textPaint.setColor(config.textColor);
        textPaint.setTypeface(config.font);
        textPaint.setFakeBoldText(config.bold);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Without a font size the text takes half the smaller side.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        Rect r = getBounds();
        // Example: 96 x 64 bounds with no font size give 64 / 2 = 32 px text. The division is
        // integer, so a smaller side of 65 also gives 32.
        textPaint.setTextSize(fontSize > 0 ? fontSize : Math.min(r.width(), r.height()) / 2);
        // ascent is negative and descent positive, so subtracting half their sum lowers the
        // baseline until the glyphs' middle sits on the centre. For example, ascent -28 and
        // descent 8 put the baseline at centreY + 10.
        canvas.drawText(text, r.centerX(), r.centerY() - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }

    public static class Builder {
        int textColor = Color.WHITE;
        Typeface font = Typeface.DEFAULT;
        /**
         * Any value of 0 or below means unset, and draw then sizes the text from the bounds.
         */
        int fontSize = -1;
        boolean bold;
        int width = -1;
        int height = -1;

        public Builder beginConfig() {
            return this;
        }

        public Builder textColor(int color) {
            textColor = color;
            return this;
        }

        public Builder useFont(Typeface font) {
            this.font = font;
            return this;
        }

        public Builder fontSize(int size) {
            fontSize = size;
            return this;
        }

        public Builder bold() {
            bold = true;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Builder height(int height) {
            this.height = height;
            return this;
        }

        public Builder endConfig() {
            return this;
        }

        public AvatarPlaceholder build(String text, int color) {
            return new AvatarPlaceholder(this, text, color);
        }
    }
}
