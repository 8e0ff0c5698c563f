/*
 * Shows a thumbnail of the video whose file path arrives in the "PATH" extra and lets the user
 * turn the preview in quarter turns. Apply returns the number of quarter turns and the same path
 * as an OK result, then closes the screen.
 */
package air.megodoo;

import air.megodoo.utils.RotatableImageView;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

public class PrepareVideoActivity extends Activity {

    private RotatableImageView image;
    private int rotates = 0;
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.prepare_video_activity);
        image = (RotatableImageView) findViewById(R.id.image);

        url = getIntent().getStringExtra("PATH");
        Bitmap bmp =  ThumbnailUtils.createVideoThumbnail(url, MediaStore.Images.Thumbnails.MINI_KIND);
        image.setImageBitmap(bmp);
    }

    public void onRotateButtonClick(View v){
        // The count stays between 0 and 3, so the angle is 0, 90, 180 or 270. For example, from 3
        // the pre-increment gives 4 and 4 % 4 is 0.
        rotates = ++rotates % 4;
        image.setAngle(rotates*90);
    }

    public void onApplyButtonClick(View v){
        Intent result=new Intent();
        result.putExtra("ROTATES_COUNT", rotates);
        result.putExtra("PATH", url);
        setResult(RESULT_OK, result);
        finish();
    }

}
