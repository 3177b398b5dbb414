/*
 * Steps through a list of photos one at a time, showing each image with its recommended size next
 * to its actual pixel size, and records whether the user accepted them. Before showing the dialog,
 * the caller fills photoPaths and the four size lists and sets showOkOnly. onCreate wires the
 * buttons, and showPhoto draws the entry at currentIndex. Cancel and OK both move to the next
 * photo and close the dialog after the last one. OK sets confirmed on the last photo, or at once
 * when the check-all box is ticked.
 */
package app.upload;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import fenralix.app.LoginActivity;
import fenralix.app.R;

public class LandscapePhotoCheckDialog extends Dialog {
    public Context context;
    public boolean allChecked=false;
    public boolean showOkOnly=true;
    /**
     * photoPaths and the four size lists are read at the same index, so each must have at least
     * photoPaths.size() entries. An empty photoPaths makes the first showPhoto call throw
     * IndexOutOfBoundsException.
     */
    public ArrayList<String> photoPaths=new ArrayList<>();
    public boolean confirmed=false;
    /**
     * Shared index into all five lists. Only the Cancel and OK handlers move it forward, and it
     * never goes back.
     */
    public int currentIndex=0;
    public ArrayList<Integer> recommendWidths=new ArrayList<>();
    public ArrayList<Integer> recommendHeights=new ArrayList<>();
    public ArrayList<Integer> photoWidths=new ArrayList<>();
    public ArrayList<Integer> photoHeights=new ArrayList<>();

    public LandscapePhotoCheckDialog(Context context) {
        super(context);
        this.context = context;
    }
    /**
     * Redraws every per-photo view for currentIndex. For example, recommended 1200 by 800 and an
     * actual photo of 640 by 480 give the size lines "1200X800" and "640X480".
     * BitmapFactory.decodeFile returns null for a file it cannot decode, which leaves the image
     * view empty.
     */
    public void showPhoto(){
        String name=photoPaths.get(currentIndex);
        ((ImageView) findViewById(R.id.imgPhoto)).setImageBitmap(BitmapFactory.decodeFile(name));
        String str="권장 해상도 안내";
        ((TextView)findViewById(R.id.txtTitle)).setText(str);
        str="권장 사이즈 : "+recommendWidths.get(currentIndex)+"X"+recommendHeights.get(currentIndex)+" 이상";
        ((TextView)findViewById(R.id.txtRecommendsize)).setText(str);
        str="파일 사이즈 : "+photoWidths.get(currentIndex)+"X"+photoHeights.get(currentIndex);
        ((TextView)findViewById(R.id.txtPhotosize)).setText(str);
        ((TextView)findViewById(R.id.txtComment)).setVisibility(View.VISIBLE);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dlg_photo_check_landscape);
        setCanceledOnTouchOutside(false);

        CheckBox checkBox=findViewById(R.id.check_All);
        // With one photo there is nothing further to accept, so the check-all row is hidden.
        if(photoPaths.size()==1){
            ((LinearLayout)findViewById(R.id.layoutCheck)).setVisibility(View.GONE);
        }
        // When showOkOnly is true, the user can accept the photo anyway. When it is false, the OK
        // button is hidden, so nothing sets confirmed and only Cancel or help remain.
        if(showOkOnly){
            findViewById(R.id.btnOK).setVisibility(View.VISIBLE);
            findViewById(R.id.btnHelpBottom).setVisibility(View.GONE);
            ((TextView)findViewById(R.id.txtComment)).setText("그래도 선택하시겠습니까?");
        }else{
            findViewById(R.id.btnOK).setVisibility(View.GONE);
            findViewById(R.id.btnHelpBottom).setVisibility(View.VISIBLE);
            ((TextView)findViewById(R.id.txtComment)).setText("출력할수 없는 파일입니다.");
        }

        findViewById(R.id.btnHelp).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context, LoginActivity.class);
                intent.putExtra("Where",4);
                context.startActivity(intent);

            }
        });

        // Sends the same intent as the top help button.
        findViewById(R.id.btnHelpBottom).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent=new Intent(context, LoginActivity.class);
                intent.putExtra("Where",4);
                context.startActivity(intent);
            }
        });

        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox=(CheckBox)view;
                // allChecked holds the real state, and the box is set from it so the two stay in
                // step.
                allChecked=!allChecked;
                checkBox.setChecked(allChecked);
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // On the last photo, Cancel closes without touching confirmed. With three photos,
                // Cancel, Cancel, then OK still ends with confirmed true.
                if(currentIndex==photoPaths.size()-1){
                    dismiss();
                }else{
                    currentIndex++;
                    showPhoto();
                }
            }
        });
        findViewById(R.id.btnOK).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Check-all accepts the current photo and every later one at once, skipping the
                // rest of the walk.
                if(allChecked){
                    confirmed=true;
                    dismiss();
                    return;
                }
                if(currentIndex==photoPaths.size()-1){
                    confirmed=true;
                    dismiss();
                }else{
                    currentIndex++;
                    showPhoto();
                }
            }
        });

        // Draws the first photo only after the layout and the OK/help visibility are set.
        showPhoto();
    }
}
