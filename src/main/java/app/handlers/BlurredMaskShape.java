/*
 * Builds a cached picture of a content drawable laid over a blurred shadow, with both cut to a
 * mask drawable's alpha, and paints that picture whenever the shape is drawn. onResize does all
 * the work at the content's intrinsic size and stores the result in bitmap and the scaling in
 * matrix. draw only copies bitmap through matrix, so onResize must run first or draw throws for
 * the uninitialized bitmap.
 */
package app.handlers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.shapes.Shape;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import kotlin.jvm.internal.Intrinsics;

public final class BlurredMaskShape extends Shape {

    public Context context;
    public Drawable content;
    public Drawable mask;
    public Drawable shadow;
    /**
     * Radius handed to ScriptIntrinsicBlur, which accepts values above 0 up to 25; every instance
     * starts at 5.
     */
    public float blurRadius;
    public Bitmap bitmap;
    /**
     * Maps the intrinsic-size bitmap into the shape's bounds; onResize sets it.
     */
    public Matrix matrix = new Matrix();

    public BlurredMaskShape(Context context, Drawable content, Drawable mask, GradientDrawable shadow) {
        Intrinsics.checkNotNullParameter(context, "ctx");
        this.context = context;
        this.content = content;
        this.mask = mask;
        this.shadow = shadow;
        this.blurRadius = 5.0f;
    }

    @Override // android.graphics.drawable.shapes.Shape
    public final void draw(Canvas canvas, Paint paint) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        canvas.drawColor(0);
        Bitmap bitmap = this.bitmap;
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, this.matrix, null);
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("bitmap");
            throw null;
        }
    }

    @Override // android.graphics.drawable.shapes.Shape
    public final void onResize(float f, float f2) {
        int intrinsicWidth = this.content.getIntrinsicWidth();
        int intrinsicHeight = this.content.getIntrinsicHeight();
        this.content.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        this.mask.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        this.shadow.setBounds(0, 0, intrinsicWidth, intrinsicHeight);
        RectF rectF = new RectF(0.0f, 0.0f, intrinsicWidth, intrinsicHeight);
        RectF rectF2 = new RectF(0.0f, 0.0f, f, f2);
        // CENTER keeps the aspect ratio and centres the result: a 100x50 content in a 200x200
        // shape scales by 2 to 200x100 and moves down by 50.
        this.matrix.setRectToRect(rectF, rectF2, Matrix.ScaleToFit.CENTER);
        Paint paint = new Paint();
        PorterDuff.Mode mode = PorterDuff.Mode.DST_IN;
        // DST_IN keeps what is already drawn only where the mask is opaque, scaling its alpha by
        // the mask's alpha.
        paint.setXfermode(new PorterDuffXfermode(mode));
        // createBitmap throws if the content reports a width or height of zero or less, as
        // drawables with no intrinsic size do with -1.
        Bitmap createBitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Intrinsics.checkNotNullExpressionValue(createBitmap, "createBitmap(intrinsicWi… Bitmap.Config.ARGB_8888)");
        this.bitmap = createBitmap;
        // Shadow cut to the mask's outline, then blurred.
        Canvas canvas = new Canvas(createBitmap);
        this.shadow.draw(canvas);
        // The mask is drawn into its own layer, and on restore that layer is composited with the
        // DST_IN paint.
        canvas.saveLayer(null, paint, 31);
        this.mask.draw(canvas);
        canvas.restore();
        Bitmap bitmap = this.bitmap;
        if (bitmap == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bitmap");
            throw null;
        }
        // The blur writes into a separate bitmap of the same size and config.
        Bitmap createBitmap2 = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        RenderScript create = RenderScript.create(this.context);
        ScriptIntrinsicBlur create2 = ScriptIntrinsicBlur.create(create, Element.U8_4(create));
        Allocation createFromBitmap = Allocation.createFromBitmap(create, bitmap, Allocation.MipmapControl.MIPMAP_NONE, 2);
        Allocation createFromBitmap2 = Allocation.createFromBitmap(create, createBitmap2);
        create2.setRadius(this.blurRadius);
        create2.setInput(createFromBitmap);
        create2.forEach(createFromBitmap2);
        createFromBitmap2.copyTo(createBitmap2);
        // A RenderScript context is created and destroyed on every resize.
        create.destroy();
        Intrinsics.checkNotNullExpressionValue(createBitmap2, "output");
        this.bitmap = createBitmap2;
        Bitmap bitmap2 = this.bitmap;
        if (bitmap2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("bitmap");
            throw null;
        }
        // Content, also cut to the mask, drawn over the blurred shadow.
        Canvas canvas2 = new Canvas(bitmap2);
        // The outer layer gathers content and mask before they reach the shadow. The inner DST_IN
        // layer trims only the content, and restoreToCount pops both layers so the trimmed content
        // lands on the blurred shadow. Without it the mask would cut the shadow a second time.
        int saveLayer = canvas2.saveLayer(null, null, 31);
        this.content.draw(canvas2);
        canvas2.saveLayer(null, paint, 31);
        this.mask.draw(canvas2);
        canvas2.restoreToCount(saveLayer);
    }
}
