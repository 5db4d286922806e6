/*
 * Shows a saved image and lets the user share it or delete it. The picture on screen is decoded
 * from the app's preview file, while share and delete act on the content URI passed in the "uri"
 * extra. Delete asks for confirmation first, and only a positive answer removes the item and
 * closes the screen.
 */
package com.pridatix.edit;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pridatix.phed.R;

public class SavedActivity extends BaseActivity implements View.OnClickListener,
    YesNoDialog.Observer {

    String imagePath;
    Uri imageUri;
    BitmapDrawable imageDrawable;

    void onDeleteClicked() {
        YesNoDialog.show(this, R.string.msg_delete);
    }

    void shareImage() {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");
        // The URI from the extra is shared as JPEG through a chooser titled with msg_share.
        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
        startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.msg_share)));
    }

    @Override
    public void onClick(View v) {
        String action;
        // Each known button logs its action after running it; unknown ids return without logging.
        switch (v.getId()) {
            case R.id.but_back:
                action = "saved_back";
                finish();
                break;
            case R.id.but_delete:
                action = "delete";
                onDeleteClicked();
                break;
            case R.id.but_share:
                action = "share";
                shareImage();
                break;
            default: return;
        }
        logButtonClick(action);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        // The launching intent must carry the "uri" string extra; without extras getExtras()
        // returns null and this line throws.
        String path = getIntent().getExtras().getString("uri");
        imageUri = Uri.parse(path);
        imagePath = ImageUtils.getPreviewPath(this);
        Bitmap bm = BitmapFactory.decodeFile(imagePath, null);
        imageDrawable = new BitmapDrawable(getResources(), bm);
        ImageView imageView = findViewById(R.id.image);
        imageView.setImageDrawable(imageDrawable);
    }

    @Override
    public void onAnswer(boolean positive) {
        if (positive) {
            MediaStoreHelper.deleteByUri(this, imageUri);
            finish();
        }
    }
}
