package jp.co.welrirel.android.miniwidget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;

/**
 * ドラッグ中に画像をそのまま影として描画するDragShadowBuilder.
 */
public class ImageDragShadowBuilder extends View.DragShadowBuilder {

    /** 影として描画する画像 */
    private final Bitmap mBitmap;

    /**
     * 画像から影を生成する.
     * @param context コンテキスト
     * @param bitmap 影として描画する画像
     * @return DragShadowBuilder
     */
    public static View.DragShadowBuilder fromBitmap(final Context context, final Bitmap bitmap) {
        return new ImageDragShadowBuilder(bitmap);
    }

    private ImageDragShadowBuilder(final Bitmap bitmap) {
        mBitmap = bitmap;
    }

    /**
     * The shadow has the bitmap's size, and the touch point is its centre.
     */
    @Override
    public void onProvideShadowMetrics(final Point outShadowSize, final Point outShadowTouchPoint) {
        outShadowSize.set(mBitmap.getWidth(), mBitmap.getHeight());
        outShadowTouchPoint.set(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2);
    }

    @Override
    public void onDrawShadow(final Canvas canvas) {
        canvas.drawBitmap(mBitmap, 0, 0, null);
    }
}
