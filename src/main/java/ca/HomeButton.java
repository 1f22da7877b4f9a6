/*
 * Adds a floating round image button at the bottom-right of the layout that holds the portal's
 * Cordova web view, starting hidden. show and hide slide it in and out, and setIcon swaps its
 * image. A click acts on whichever icon is current: the home icon blanks the web view and clears
 * its history, and any other icon reloads the query page. Construction needs the portal and the
 * web view's parent to exist already, since setup attaches the layout to that parent at once.
 */
package ca;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.lorvino.local.R;
import com.lorvino.rhPortal.RHPortal;
import com.lorvino.rhPortal.RHPortalResources;

public class HomeButton
{
    private RHPortal portal;
    /**
     * Tracks the icon currently shown; the click handler reads it to choose the action, and
     * setIcon compares against it to skip redundant redraws.
     */
    private int iconRes = R.drawable.home_icon;
    private RelativeLayout layout;
    private ImageButton button;
    private ViewGroup parent;

    public HomeButton()
    {
        setup();
    }

    private void setup()
    {
        this.portal = RHPortalResources.getPortal();
        button = new ImageButton(this.portal);
        buildLayout();
        bindClick();
        // The layout is added to the web view's parent, not to the web view itself.
        this.parent = (ViewGroup) this.portal.getCordovaWebView().getView().getParent();
        this.parent.addView(layout);
    }

    /**
     * Decodes the drawable and returns a mutable ARGB_8888 copy. With the scale fixed at 1.0 the
     * matrix leaves the size unchanged, e.g. a 96 by 96 icon stays 96 by 96.
     */
    private Bitmap makeIconBitmap(int iconId)
    {
        Bitmap bitmap = BitmapFactory.decodeResource(this.portal.getResources(), iconId); // 图片从本地drawable获取

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        Matrix matrix = new Matrix();
        Paint paint = new Paint();
        final float scale = 1.0F; // 缩放图片
        paint.setAntiAlias(true);
        matrix.postScale(scale, scale);

        Bitmap newBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
        newBitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
        return newBitmap;
    }

    private void buildLayout()
    {
        // 圖示按鈕
        RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        button.setLayoutParams(layParams);
        // bindClick runs after this, and setting a click listener makes an Android view clickable
        // again, so the button still reacts to taps.
        button.setClickable(false);
        button.setImageBitmap(makeIconBitmap(R.drawable.home_icon));
        button.setBackgroundResource(R.drawable.circleshape);

        layout = new RelativeLayout(this.portal);
        layout.addView(button);
        layout.setPadding(0, 0, 5, 5);
        // Starts GONE; show must be called before the button appears.
        layout.setVisibility(View.GONE);
    }

    public void hide()
    {
        Animation slide = AnimationUtils.loadAnimation(this.portal.getBaseContext(), R.anim.slide_out_left);
        layout.startAnimation(slide);
        // Visibility is set to GONE right after the slide-out animation starts.
        layout.setVisibility(View.GONE);
    }

    public void setIcon(int iconId)
    {

        // Skips decoding when the requested icon is already shown.
        if (this.iconRes != iconId)
        {
            this.iconRes = iconId;
            button.setImageBitmap(makeIconBitmap(iconId));
        }
    }

    public void show()
    {
        Animation slide = AnimationUtils.loadAnimation(this.portal.getBaseContext(), R.anim.slide_in_left);
        layout.startAnimation(slide);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * 設定按鈕click事件, 依點擊當下的圖示決定動作
     */
    private void bindClick()
    {
        button.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View view)
            {
                // Read at click time, so the action follows the icon that was shown when tapped.
                int drawableResId = iconRes;
                portal.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (drawableResId == R.drawable.home_icon)
                        {
                            // 載入空白頁並清除瀏覽紀錄
                            portal.setRemoteWebViewVisibility(View.INVISIBLE, true);
                            portal.setBackPressEnabled(false);
                            String data = "<html><body></body></html>";
                            // The blank page is passed as Base64 to match the "base64" encoding
                            // argument given to loadData.
                            String encodedHtml = Base64.encodeToString(data.getBytes(), Base64.NO_PADDING);
                            portal.getWebView().loadData(encodedHtml, "text/html", "base64");
                            portal.clearWebHistory();
                        }
                        else
                        {
                            portal.reloadQueryPage();
                        }
                    }
                });
            }
        });
    }

}
