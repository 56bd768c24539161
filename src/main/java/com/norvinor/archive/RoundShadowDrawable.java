/*
 * Draws a background shape, either a rounded rectangle or a circle, with a drop shadow, a solid or
 * horizontal-gradient fill and an outline. ShadowDrawableBuilder collects the settings and passes
 * them to the private constructor, which prepares three paints. setBounds shrinks the drawing
 * rectangle so the shadow fits inside the view, so it must run before draw. draw then paints the
 * shadow, the fill and the outline in that order. setRoundShadowBackground builds a drawable with
 * one fill color and installs it on a view.
 */
package com.norvinor.archive;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class RoundShadowDrawable extends Drawable {
    private Paint shadowPaint;
    private Paint fillPaint;
    private Paint borderPaint;
    /**
     * One entry means a solid fill; more entries draw a left-to-right gradient.
     */
    private int[] gradientColors;
    /**
     * Drawing rectangle set by setBounds and inset from the view bounds; it stays null until
     * setBounds runs.
     */
    private RectF bounds;
    private int cornerRadius;
    private int shadowColor;
    private int shadowDx;
    private int shadowDy;
    private boolean blurShadow;
    private int shadowSpread;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    /**
     * A value of 1 draws a rounded rectangle; any other value draws a circle.
     */
    private int shape;

    /**
     * Fluent builder whose setters each return this. The defaults give a rounded rectangle with a
     * 12-pixel radius, 18-pixel padding and spread, no shadow offset and a transparent fill.
     */
    public static class ShadowDrawableBuilder {
        private int shadowDx = 0;
        private int shadowDy = 0;
        private boolean blurEnabled = false;
        private int shape = 1;
        private int cornerRadius = 12; //单位：像素
        private int shadowColor = Color.parseColor("#4d000000");
        private int paddingBottom=18;
        private int paddingRight=18;
        private int paddingTop=18;
        private int shadowSpread=18;
        /**
         * The builder only ever fills one slot, so a drawable built here always has a solid fill.
         */
        private int[] colors = new int[1];
        /**
         * No setter assigns these, so they stay 0, and the constructor turns the width into 2 with
         * a transparent stroke color.
         */
        private int strokeWidth;
        private int strokeColor;

        public ShadowDrawableBuilder() {
            colors[0] = 0;
        }

        public RoundShadowDrawable build() {
            return new RoundShadowDrawable(shape, colors, cornerRadius, shadowColor, shadowSpread, paddingTop, paddingRight, paddingBottom, shadowDx, shadowDy, blurEnabled, strokeWidth, strokeColor);
        }

        public ShadowDrawableBuilder setColor(int color) {
            colors[0] = color;
            return this;
        }

        public ShadowDrawableBuilder setShadowDx(int shadowDx) {
            // Each single-axis setter resets blurEnabled to false, so blur survives only when an
            // AndBlur variant is the last offset call.
            return setShadowDxAndBlur(shadowDx, false);
        }

        public ShadowDrawableBuilder setShadowDxAndBlur(int shadowDx, boolean blurEnabled) {
            this.shadowDx = shadowDx;
            this.blurEnabled = blurEnabled;
            return this;
        }

        public ShadowDrawableBuilder setShadowDy(int shadowDy) {
            return setShadowDyAndBlur(shadowDy, false);
        }

        public ShadowDrawableBuilder setShadowDyAndBlur(int shadowDy, boolean blurEnabled) {
            this.shadowDy = shadowDy;
            this.blurEnabled = blurEnabled;
            return this;
        }

        public ShadowDrawableBuilder setShadowColor(int shadowColor) {
            return setShadowColorAndColor(shadowColor, false);
        }

        public ShadowDrawableBuilder setShadowColorAndColor(int shadowColor, boolean updateColor) {
            // A fully opaque shadow color has its alpha lowered from 255 to 250 and keeps its RGB.
            // A color with alpha below 255 is stored unchanged.
            if (Color.alpha(shadowColor) == 255) {
                int red = Color.red(shadowColor);
                int green = Color.green(shadowColor);
                int blue = Color.blue(shadowColor);
                this.shadowColor = Color.argb(250, red, green, blue);
            } else {
                this.shadowColor = shadowColor;
            }
            // The fill gets the unmodified argument, so it keeps full opacity even when the
            // shadow's alpha was lowered.
            if (updateColor) {
                colors[0] = shadowColor;
            }
            return this;
        }

        /**
         * Sets top, right and bottom padding plus the spread. setBounds takes the left inset from
         * the spread, so all four sides follow this one value.
         */
        public ShadowDrawableBuilder setPadding(int padding) {
            this.paddingBottom = padding;
            this.paddingRight = padding;
            this.paddingTop = padding;
            shadowSpread = padding;
            return this;
        }

        public ShadowDrawableBuilder setRadius(int radius) {
            cornerRadius = radius;
            return this;
        }
    }

    private RoundShadowDrawable(int shape,int[] gradientColors,int cornerRadius,int shadowColor,int shadowSpread,int paddingTop,int paddingRight,int paddingBottom,int shadowDx,int shadowDy, boolean blurShadow,int strokeWidth,int strokeColor) {
        this.shape=shape;
        this.gradientColors=gradientColors;
        this.cornerRadius=cornerRadius;
        this.shadowSpread=shadowSpread;
        this.paddingTop=paddingTop;
        this.paddingRight=paddingRight;
        this.paddingBottom=paddingBottom;
        this.shadowColor=shadowColor;
        this.shadowDx=shadowDx;
        this.shadowDy=shadowDy;
        this.blurShadow=blurShadow;
        // A non-positive width falls back to 2 pixels.
        if(strokeWidth<=0){
            strokeWidth=2;
        }
        try{
            borderPaint = new Paint();
            borderPaint.setAntiAlias(true);
            borderPaint.setStrokeWidth(strokeWidth);
            borderPaint.setColor(strokeColor);
            borderPaint.setStyle(Paint.Style.STROKE);
        }catch (Exception e){
            borderPaint=null;
        }
        // With a transparent color the shape adds no pixels of its own, so drawing with this paint
        // leaves only the shadow layer set in draw.
        shadowPaint = new Paint();
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setAntiAlias(true);
        shadowPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));// PorterDuff.Mode.DST_ATOP paint2 将出现在paint1上面并使用paint1的交集部分
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // The fill paint is set again on every draw, so a gradient follows the current bounds from
        // left to right.
        if(gradientColors!=null){
            if(gradientColors.length==1){
                fillPaint.setColor(gradientColors[0]);
            }else{
                fillPaint.setShader(new LinearGradient(bounds.left, bounds.height()/2f, bounds.right, bounds.height()/2f, gradientColors, null, Shader.TileMode.CLAMP));
            }
        }
        if(1==shape){
            // With blur on, an extra unshifted shadow pass surrounds the whole shape before the
            // offset shadow is drawn.
            if(blurShadow){
                shadowPaint.setShadowLayer(shadowSpread, 0, 0, shadowColor);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint);
            }
            // shadowSpread is the shadow's blur radius. The fill drawn next covers the shadow
            // inside the shape, and the outline goes on top.
            shadowPaint.setShadowLayer(shadowSpread, shadowDx, shadowDy, shadowColor);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, shadowPaint);
            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, fillPaint);
            if(borderPaint!=null){
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, borderPaint);
            }
        }else{
            if(blurShadow){
                shadowPaint.setShadowLayer(shadowSpread, 0, 0, shadowColor);
                // The radius is half the smaller side, centered in bounds, so a non-square
                // rectangle gives a circle touching its shorter sides.
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, shadowPaint);
            }
            shadowPaint.setShadowLayer(shadowSpread, shadowDx, shadowDy, shadowColor);
            canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, shadowPaint);
            canvas.drawCircle(bounds.centerX(),bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, fillPaint);
            if(borderPaint!=null){
                canvas.drawCircle(bounds.centerX(), bounds.centerY(), Math.min(bounds.width(), bounds.height()) / 2, borderPaint);
            }
        }
    }

    @Override
    public void setAlpha(int alpha) {
        // Alpha and the color filter reach only the shadow paint; the fill and outline are
        // unaffected.
        shadowPaint.setAlpha(alpha);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
        // Each side is inset by at least its padding (the spread on the left), plus the shadow
        // offset on the side the shadow moves toward. Example with spread and padding 18, dx 4, dy
        // 6: left 18-4=14 is raised to 18, top 12 is raised to 18, right is -18-4=-22 and bottom
        // is -18-6=-24. The bounds become (left+18, top+18, right-22, bottom-24).
        int offsetLeft = this.shadowSpread - this.shadowDx;
        offsetLeft = offsetLeft >= this.shadowSpread ? offsetLeft : this.shadowSpread;
        int offsetTop = this.paddingTop - this.shadowDy;
        offsetTop = offsetTop >= this.paddingTop ? offsetTop : this.paddingTop;
        int offsetRight = -this.paddingRight - this.shadowDx;
        offsetRight = offsetRight <= -this.paddingRight ? offsetRight : -this.paddingRight;
        int offsetBottom = -this.paddingBottom - this.shadowDy;
        offsetBottom = offsetBottom <= -this.paddingBottom ? offsetBottom : -this.paddingBottom;
        bounds = new RectF(left + offsetLeft, top + offsetTop, right + offsetRight, bottom + offsetBottom);
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        shadowPaint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Translucent, because the shadow and the rounded corners leave partly transparent pixels.
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * dx and dy go through the plain setters, so blur ends up off.
     */
    public static void setRoundShadowBackground(View view, int bkgColor, int cornerRadius, int shadowColor, int padding,int shadowDx,int shadowDy){
        RoundShadowDrawable   drawable = new ShadowDrawableBuilder()
                .setColor(bkgColor)
                .setRadius(cornerRadius)
                .setShadowColor(shadowColor)
                .setPadding(padding)
                .setShadowDx(shadowDx)
                .setShadowDy(shadowDy)
                .build();
        // The software layer makes sure the paint's shadow layer is rendered, since hardware
        // rendering ignores shadow layers on shapes on older Android versions.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // setBackground exists from API 16 on; older versions use setBackgroundDrawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.setBackground(drawable);
        } else
            view.setBackgroundDrawable(
                    drawable);
    }
}
