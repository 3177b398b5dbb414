/*
 * Photo crop editor for one page image. It receives the image and its crop frame from the intent,
 * limits zoom so the crop keeps at least the requested pixel size, and applies rotate, zoom and
 * reset through the touch view. Save returns the same image object with RESULT_OK, and back
 * returns RESULT_CANCELED; edit buttons keep the screen open. A missing image file ends the screen
 * at once.
 */
package fenralix.app.magnet;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.background.ColorPickerDialog;

import app.render.PageRenderer;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;
import fenralix.app.galrilio.GalriLioImageTouchView;

import app.galrilio.ui.PageImage;

public class MagnetPhotoEditActivity extends FenralixBaseActivity implements
        View.OnClickListener
{

    /**
     * Draws the image inside the crop frame and keeps the rotate, zoom and crop state.
     */
    public GalriLioImageTouchView mImageView;
    public float                  mFrameWidth   = 0.0f;
    public float                  mFrameHeight  = 0.0f;
    public float                  mFrameLeft    = 0.0f;
    public float                  mFrameTop     = 0.0f;
    public int                    mImageMode    = 0;
    /**
     * Smallest size in pixels the crop may cover; used to derive the touch view's maximum zoom.
     */
    public int minWidth;
    public int minHeight;
    public PageImage         stickerFile;

    @Override
    public void onClick( View view )
    {
        // Back and save fall through to finish() at the end; every other branch returns and keeps
        // the screen open.
        if( view.getId() == R.id.btn_back )
        {
            setResult( RESULT_CANCELED );

        }
        else if( view.getId() == R.id.btn_rotate_right )
        {
            mImageView.rotate90();
            return;
        }
        else if( view.getId() == R.id.btn_zoomin )
        {
            mImageView.zoomIn();
            return;
        }
        else if( view.getId() == R.id.btn_zoomout )
        {
            mImageView.zoomOut();
            return;
        }
        else if( view.getId() == R.id.btn_save )
        {
            // The crop state is saved before stickerFile is put in the result, because stickerFile
            // is the object given to the view in setCropFrame.
            mImageView.saveCropState();
            Intent intent = new Intent();
            intent.putExtra( "STICKER_FILE" , stickerFile );
            setResult( RESULT_OK, intent );
        }
        else if( view.getId() == R.id.btn_format )
        {
            mImageView.resetState();
            return;
        }
        else if( view.getId() == R.id.layoutbtnSetBorder)
        {
            Dialog dialog1 = new ColorPickerDialog( this );

            Window window = dialog1.getWindow();
            window.setGravity( Gravity.BOTTOM | Gravity.LEFT );
            WindowManager.LayoutParams lp = window.getAttributes();

            // Gravity is bottom-left, so y raises the picker 40 dp above the bottom edge.
            lp.y = PageRenderer.dpToPx( this, 40.0F );

            // Places the picker 70 dp (two 35 dp steps) left of the border button's x position.
            float x = ((RelativeLayout)findViewById(R.id.layoutbtnSetBorder)).getX()-(2*PageRenderer.dpToPx( this, 35.0F ));
            lp.x = (int)x;
            window.setAttributes( lp );
            dialog1.show();
            dialog1.setOnDismissListener( new DialogInterface.OnDismissListener()
            {
                @Override
                public void onDismiss( DialogInterface dialogInterface )
                {
                    int color = ( (ColorPickerDialog)dialogInterface ).selectedColor;
                    // A value below 0 means no colour was picked, and nothing changes.
                    if( color > -1 )
                    {
                        // 100 maps to a cropIndex of -1; any other colour index is stored as it
                        // is.
                        if(color == 100)
                            stickerFile.cropIndex = -1;
                        else
                            stickerFile.cropIndex = color;

                        mImageView.setHandleColor( color );
                    }
                }
            } );
            return;
        }
        else
        {
            return;
        }

        finish();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.galrilio_photo_edit );
        stickerFile = (PageImage) getIntent().getSerializableExtra( "STICKER_FILE" );

        // 파일이 없으면 팝업을 띄워 알림
        if( !stickerFile.exists() )
        {
            Toast.makeText( this, "원본 사진파일을 찾을수 없습니다.\n사진 바꾸기를 사용하여 새 사진을 추가해 주십시오.", Toast.LENGTH_SHORT ).show();
            this.setResult( RESULT_CANCELED );
            finish();
            return;
        }

        mFrameWidth = getIntent().getFloatExtra( "FRAME_WIDTH", 0.0f );
        mFrameHeight = getIntent().getFloatExtra( "FRAME_HEIGHT", 0.0f );
        mFrameLeft = getIntent().getFloatExtra( "FRAME_LEFT", 0.0f );
        mFrameTop = getIntent().getFloatExtra( "FRAME_TOP", 0.0f );
        mImageMode = getIntent().getIntExtra( "IMAGE_MODE", 0 );
        minWidth = getIntent().getIntExtra( "MIN_WIDTH", 0 );
        minHeight = getIntent().getIntExtra( "MIN_HEIGHT", 0 );
        String title = getIntent().getStringExtra( "TITLE" );

        float maxScale = 1;
        PageImage one = stickerFile;
        // A MIN_WIDTH or MIN_HEIGHT of 0 (the default) gives an unlimited scale.
        if( (float) one.imageWidth / minWidth > (float) one.imageHeight / minHeight ) // 확대 비율을 재보고
            maxScale = one.imageHeight / (float) minHeight;
        else
            maxScale = one.imageWidth / (float) minWidth;

        mImageView = findViewById( R.id.image_view );
        mImageView.maxScale = maxScale; // 최대치 --> 파일의 원본 크기 나눌 슬롯 (pixel ratio 배수)
                                        // 원본이 720 예상이 360 이면 maxscale은 2.0
        mImageView.fillMode = mImageMode;
        // The frame is given before any button can act, so rotate, zoom and reset all work on this
        // frame and image.
        mImageView.setCropFrame( mFrameLeft, mFrameTop, mFrameWidth, mFrameHeight, stickerFile );
        findViewById( R.id.btn_back ).setOnClickListener( this );
        findViewById( R.id.btn_rotate_right ).setOnClickListener( this );
        findViewById( R.id.btn_zoomin ).setOnClickListener( this );
        findViewById( R.id.btn_zoomout ).setOnClickListener( this );
        findViewById( R.id.btn_save ).setOnClickListener( this );
        findViewById( R.id.btn_format ).setOnClickListener( this );
        findViewById( R.id.layoutbtnSetBorder ).setOnClickListener(this);

        // The border button is registered but hidden, so the colour picker branch in onClick
        // cannot be reached from the screen.
        findViewById( R.id.layoutbtnSetBorder).setVisibility( View.GONE);

        findViewById(R.id.imageView12).setVisibility(View.GONE);

        ((Button)findViewById( R.id.btn_save )).setText("적용");

        // An empty or missing title leaves the layout's default header text.
        if( title != null && title.equals( "" ) == false )
        {
            TextView text = findViewById( R.id.txtDetailTitle );
            text.setText( title );
        }

    }

    @Override
    public void onStart()
    {
        super.onStart();
    }
}
