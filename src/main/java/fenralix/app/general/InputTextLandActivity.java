/*
 * A dialog-styled activity for editing one piece of text along with its font, size, alignment,
 * colour and width, which returns the edited values to its caller. onCreate reads the starting
 * values from Intent extras, sets up the layout for title, maker, address or phone mode, wires the
 * buttons and starts FontLoadTask. That task builds availableFonts in the background from stored,
 * system and asset sources. On the UI thread it then picks currentFont by name and calls
 * initViews, which calls applyFont, so currentFont must be set before either runs. The apply
 * button trims and checks the text and sends the chosen values back as RESULT_OK extras.
 */
package fenralix.app.general;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.text.TextFormatter;

import app.catalog3.AssetFontLoader;
import app.catalog3.SystemFontLoader;
import app.cart.FontDb;
import app.cart.FontNewDb;
import app.model.Settings;
import app.render.AppUtils;
import app.render.PageRenderer;
import app.render.StoragePaths;
import app.upload.LoadingDialog;
import app.upload.OkMessageDialog;

import app.input.ColorChangeListener;
import util.PathUtil;
import app.background.SymbolInputFilter;

import java.io.File;
import java.util.ArrayList;

import fenralix.app.FenralixBaseActivity;
import fenralix.app.R;

import colorpicker.ColorPickerDialog;

/**
 * Acts as the shared click listener for the colour swatches and the size, alignment and width
 * buttons, which onClick dispatches by view id.
 */
public class InputTextLandActivity extends FenralixBaseActivity implements OnClickListener{

	public String text = "";
	public TextView fontNameView, fontSizeView;

	public Settings currentFont = null;
	
	public ImageView currentColorView;

	public EditText editText;
	/**
	 * Set to 25 in title mode and 10 in maker mode by onCreate, and otherwise left at 0. Only
	 * those two modes compare the text length against it.
	 */
	public int maxLength =  0 ;

	public Context context;

	/**
	 * Filled only by FontLoadTask.doInBackground, which appends and never clears it. onPostExecute
	 * searches it in insertion order: stored or system fonts first, then asset fonts.
	 */
	public ArrayList<Settings> availableFonts = new ArrayList<Settings>();
	/**
	 * Raw result of FontDb.getFonts, assigned in the background. onPostExecute uses its first
	 * entry as a fallback when no font matches fontName.
	 */
	public ArrayList<Settings> fontList ;
    
    /**
     * Replaced by the "strFont" extra when present. onPostExecute compares it with each font's
     * author and with its remoteFile name without extension.
     */
    public String fontName = "나눔고딕";
    /**
     * onCreate overwrites it from the "fontSize" extra (default 10). sizePlus and sizeMinus keep
     * it within 9..30.
     */
    public int fontSize = 14;
    /**
     * 0 means centre and 1 means left. initViews treats any other value as right, and onClick only
     * ever stores 2 for right.
     */
    public int alignment = 0;
    /**
     * 1 is big, 2 is medium and 3 is small. Any other value leaves every width button
     * unhighlighted in initViews.
     */
    public int textWidth = 1;
    public int fontColor = Color.BLACK;
    
    public boolean isEnabled = true;
    
    public boolean isTitle = false;
    public boolean isMaker = false;
    public boolean isAddress = false;
	public boolean isPhone = false;

    /**
     * Taken from the "idx" extra and returned unchanged by both the apply and cancel results.
     */
    public int fontIndex;
    
    public boolean isWidth=false;

    /**
     * Static, and called with the activity once FontLoadTask has chosen currentFont. It relies on
     * fontNameView, fontSizeView and currentColorView, which onCreate has already looked up.
     */
    public static void initViews(final InputTextLandActivity context){

    	SymbolInputFilter titleFilter = new SymbolInputFilter(context);
		context.editText = context.findViewById(R.id.editText);
		// setFilters replaces the whole filter array, so any filters declared in the layout no
		// longer apply to this field.
		context.editText.setFilters(new InputFilter[]{titleFilter});
		
		if(!context.isEnabled) context.editText.setEnabled(false);
		
		// applyFont sets the typeface on editText, so editText must be assigned just above before
		// this call.
		context.applyFont();

		// In title mode the font name and size views get no listeners, so the font cannot be
		// changed from them.
		if(!context.isTitle)
		{
			context.fontNameView.setOnClickListener(new LandTextColorClickListener(context));					    
			context.fontSizeView.setOnClickListener(new LandTextSizeClickListener(context));
		}
				
        // The starting text is copied only when it is non-empty; otherwise the field keeps its
        // layout content.
        if(context.text != null && !context.text.equals(""))
        {
        	context.editText.setText(context.text);
        }
        // Hands fontSize and fontSizeView to TextFormatter, the same call onClick makes after each
        // size change.
        TextFormatter.setText(new StringBuilder() ,context.fontSize, "", context.fontSizeView);

		// Only the selected alignment button gets its highlighted drawable here. The other two
		// keep their layout drawables until onClick resets all three.
		if(context.alignment == 0)
        {
            context.editText.setGravity(Gravity.CENTER);
            context.findViewById(R.id.centerAlign).setBackground(context.getResources().getDrawable(R.drawable.center_align_d));
        }
        else if(context.alignment == 1)
        {
            context.editText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
            context.findViewById(R.id.leftAlign).setBackground(context.getResources().getDrawable(R.drawable.left_align_d));
        }
        else
        {
            context.editText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            context.findViewById(R.id.rightAlign).setBackground(context.getResources().getDrawable(R.drawable.right_align_d));
        }
        
        if(context.textWidth == 1)
        {
            context.findViewById(R.id.bigSize).setBackground(context.getResources().getDrawable(R.drawable.font_big_size_h));
        }
        else if( context.textWidth == 2 )
        {
            context.findViewById(R.id.mediumSize).setBackground(context.getResources().getDrawable(R.drawable.font_medium_size_h));
        }
        else if( context.textWidth == 3 )
        {
            context.findViewById(R.id.smallSize).setBackground(context.getResources().getDrawable(R.drawable.font_small_size_h));
        }

        context.editText.setTextColor(context.fontColor);
        context.editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, context.fontSize);
        // The swatch view mirrors fontColor so the chosen colour stays visible next to the
        // palette.
        context.currentColorView.setBackgroundColor(context.fontColor);
	}
	
	/**
	 * Shows a non-cancelable LoadingDialog, merges the font sources off the UI thread, then
	 * chooses currentFont and builds the views on the UI thread.
	 */
	public class FontLoadTask extends AsyncTask<Void, Void, Void> {
		
		public LoadingDialog progressDialog;

		@Override
		public Void doInBackground(Void... params) {
		
			SystemFontLoader systemFontLoader = new SystemFontLoader(context);
			ArrayList<Settings> fontList1 = systemFontLoader.fonts;
			
			FontDb fontDb = new FontDb(context);
    		fontDb.open();
			fontList = fontDb.getFonts();
			fontDb.dbHelper.close();
	    		
			// stored fonts: prefer the matching system font when it has a newer mode
			for(Settings s1: fontList)
			{
   				for(Settings s2: fontList1)
   				{
	    				if(s1.version==s2.version || s1.path.equals(s2.path)) 
	    				{
	    					// The scan stops at the first system font that matches by version or
	    					// path, even when that font's mode is not higher.
	    					if(s1.mode<s2.mode) { s2.rank = 1; s1 = s2; }
	    					break;
	    				}
   				}
	    			
   				s1.kind = 2;
   				// The chosen entry is marked kind 2 either way, and entries whose author is
   				// "arial" are left out of the list.
   				if(!s1.author.equals("arial")) availableFonts.add(s1);
			}
			
			// system fonts not yet in the list
			for(Settings s2: fontList1)
			{
   				// A system font that matches no entry already added by version or path is added
   				// with rank 3, again skipping "arial".
   				boolean found = false;
       				for(Settings s1: availableFonts)
   				{
   	    				if(s1.version==s2.version || s1.path.equals(s2.path)) { found = true; break; }
   				}
       				if(!found) 
       				{
   					s2.kind = 2;
   					s2.rank = 3;
   					if(!s2.author.equals("arial")) availableFonts.add(s2);
   				}
   			}

		
			AssetFontLoader assetFontLoader = new AssetFontLoader(context);
			ArrayList<Settings> fontList2 = assetFontLoader.fonts;
			
			FontNewDb fontNewDb = new FontNewDb(context);
    		fontNewDb.open();
    		ArrayList<Settings> fontLists3 = fontNewDb.getFonts();
			fontNewDb.dbHelper.close();
    		
			// asset fonts, skipped when a stored entry of the same group has an older mode
			for(Settings s2: fontList2)
			{
   				boolean found = false;
   				for(Settings s3: fontLists3)
   				{
   	    				if(s3.group==s2.group && s3.mode<s2.mode) { found = true; break; }
   				}
       				if(!found) 
       				{
   					// Kind 10 marks asset fonts; FontDownloadTask later saves fonts of this kind
   					// into FontNewDb.
   					s2.kind = 10;
   					availableFonts.add(s2);
   				}
   			}
	    
			return null;
		}
	
		
		@Override
		public void onPostExecute(Void result) {
			try {
				if (progressDialog.isShowing())
					progressDialog.dismiss();

				// When the task is cancelled, initViews is not called, so the edit field stays
				// unconfigured.
				if ( !isCancelled() ) {
					for(Settings s: availableFonts)
					{
						if(s.author.equals(fontName) ||
								AppUtils.getFileNameWithoutExtension(s.remoteFile).equals(fontName))
						{
							currentFont = s;
							break;
						}
					}
					
					// When nothing matches, the fallback is taken from fontList, the raw stored
					// list, and from availableFonts only when the stored list is empty.
					if(currentFont == null && !fontList.isEmpty()) currentFont = fontList.get(0);
					if(currentFont == null && !availableFonts.isEmpty()) currentFont = availableFonts.get(0);
					
					initViews(InputTextLandActivity.this);
				}
			}
			catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			catch(OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
	
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(InputTextLandActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
			
		}
	}    
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, or the platform rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Taps outside the dialog window do not close it; only the apply and cancel buttons finish
		// the activity.
		setFinishOnTouchOutside( false );
		
		setContentView(R.layout.dlg_inserttext_photobook1);
		
		context = this;

        // Text and font name are replaced only when their extras exist. The other values fall back
        // to the defaults given in the get calls.
        if(getIntent().hasExtra("strText")){
            text = getIntent().getStringExtra("strText");
        }
        
        if(getIntent().hasExtra("strFont")){
            fontName = getIntent().getStringExtra("strFont");
        }
        
        fontSize   = getIntent().getIntExtra("fontSize", 10);
        alignment  = getIntent().getIntExtra("textAlign", 0);
        fontColor  = getIntent().getIntExtra("fontColor", -16777216);
        fontIndex  = getIntent().getIntExtra("idx", 0);
        
        isTitle  = getIntent().getBooleanExtra("isTitle", false);
        isMaker  = getIntent().getBooleanExtra("isMaker", false);
        isAddress  = getIntent().getBooleanExtra("isAddress", false);
        isPhone  = getIntent().getBooleanExtra("isPhone", false);
        
        isEnabled  = getIntent().getBooleanExtra("isEnable", true);
        boolean enter  = getIntent().getBooleanExtra("enter", false);

        // Unless "enter" is true, the input type has no multi-line flag, so the keyboard offers no
        // line break.
        if (!enter){
            // This local shadows the editText field, which is assigned later in initViews.
            EditText editText = findViewById(R.id.editText);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        }
        
        isWidth  = getIntent().getBooleanExtra("isWidth", false);
        textWidth = getIntent().getIntExtra("width", 1);
        if(isWidth)
        {
	    	findViewById(R.id.layoutSize).setVisibility(View.VISIBLE);
        }
        else
        {
	    	findViewById(R.id.layoutSize).setVisibility(View.GONE);
        }
        
		// A transparent window background leaves only the layout's own shapes visible around the
		// dialog.
		getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        getWindow().setGravity(Gravity.CENTER);

        fontNameView = findViewById(R.id.txtFontName);
        fontNameView.setText("");
    	fontSizeView = findViewById(R.id.txtFontSize);
    	
        currentColorView = findViewById(R.id.ivCurrentColor);
        
        // The modes are tested in this order and the first true flag wins. Title and maker set a
        // length limit; address and phone only hide the hint line and tools.
        if(isTitle)
		{
        	((TextView)findViewById(R.id.txtTitle)).setText("제목입력");
        	((TextView)findViewById(R.id.txtTitle1)).setText("(최대 25자/50byte 이내, 이모티콘 입력 불가)");
        	maxLength = 25;
        	((LinearLayout)findViewById(R.id.layoutEditTool)).setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.layoutColorTool)).setVisibility(View.GONE);
		}
		else if(isMaker)
		{
			((TextView)findViewById(R.id.txtTitle)).setText("지은이입력");
        	((TextView)findViewById(R.id.txtTitle1)).setText("(최대 10자/20byte 이내, 이모티콘 입력 불가)");
        	maxLength = 10;
        	((LinearLayout)findViewById(R.id.layoutEditTool)).setVisibility(View.GONE);
        	((LinearLayout)findViewById(R.id.layoutColorTool)).setVisibility(View.GONE);
		}
		else if(isAddress)
		{
			((TextView)findViewById(R.id.txtTitle)).setText("주소입력");
        	findViewById(R.id.txtTitle1).setVisibility(View.GONE);
        	findViewById(R.id.layoutEditTool).setVisibility(View.GONE);
        	findViewById(R.id.layoutColorTool).setVisibility(View.GONE);
		}
		else if(isPhone)
		{
			((TextView)findViewById(R.id.txtTitle)).setText("전화번호 입력");
        	findViewById(R.id.txtTitle1).setVisibility(View.GONE);
        	findViewById(R.id.layoutEditTool).setVisibility(View.GONE);
        	findViewById(R.id.layoutColorTool).setVisibility(View.GONE);
		}
		
		findViewById(R.id.btnInit).setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				// Clears the field through the editText field set in initViews.
				editText.setText("");
			}
			
		});
		
		findViewById(R.id.btnApply).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				
					// Example: "ab  \ncd " becomes "ab\ncd". A line made only of spaces has no
					// non-space character, so it is kept as it is.
					String val = editText.getText().toString();
					
					// String.split drops trailing empty strings, so "a\n\n" yields one element and
					// the result loses its trailing newlines.
					String[] separatedStrings = val.split("\\n");
					String resultStr = "";
					
					for(int i = 0 ; i < separatedStrings.length ; i++)
					{
						String str = separatedStrings[i];
						
						// strip trailing spaces
						for(int j = str.length() - 1 ; j >= 0; j--){
							
							if(str.charAt(j) != ' '){
								
								str = str.substring(0, j+1);
								
								break;
								
							}
						}
						
						// A newline is re-added after every line but the last.
						if ( i < separatedStrings.length - 1 )
							str = PathUtil.concat(str, "\n");
						
						resultStr = PathUtil.concat(resultStr, str);	
					}
					
					text = resultStr;
					
					if(isTitle)
					{
						String[] nameLineArray = resultStr.split("\n");
						// The limit counts characters including newlines: "abc\nde" has length 6.
						// In title mode, 24 letters, a newline and 1 letter give 26 and are
						// rejected.
						if(text.length() > maxLength)
						{
							OkMessageDialog msg = new OkMessageDialog(context, "최대 한글 25자/50byte 까지\n입력 가능합니다.");
							msg.show();
							return;
						}
						else if(nameLineArray.length > 2)
						{
							OkMessageDialog msg = new OkMessageDialog(context, "제목은 2줄이상 입력할수 없습니다.");
							msg.show();
							return;
						}
						else {
							
							for(int i=0; i<nameLineArray.length; i++) 
							{
								// Each line may contain only ASCII letters and digits, the listed
								// punctuation, spaces, Hangul compatibility jamo (U+3130-318F) and
								// Hangul syllables (U+AC00-D7AF). An empty line also matches.
								if(!nameLineArray[i].matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$"))
								{
		                            Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						
					}
					else if(isMaker)
					{
						String[] nameLineArray = resultStr.split("\n");
						// Maker mode runs the same three checks in the same order, with maxLength
						// 10.
						if(text.length() > maxLength)
						{
							OkMessageDialog msg = new OkMessageDialog(context, "최대 한글 10자/20byte 까지\n입력 가능합니다.");
							msg.show();
							return;
						}
						else if(nameLineArray.length > 2)
						{
							OkMessageDialog msg = new OkMessageDialog(context, "지은이는 2줄이상 입력할수 없습니다.");
							msg.show();
							return;
						}
						else {
							
							for(int i=0; i<nameLineArray.length; i++) 
							{
								if(!nameLineArray[i].matches("^[a-zA-Z0-9!@#$%^&*(_\\-)=+,.<>/?`~;:' \"\\u3130-\\u318F\\uAC00-\\uD7AF]*$"))
								{
		                            Toast.makeText(context, "한글, 영어, 숫자를 제외한 외국어, 특수문자는 입력이 불가능합니다.", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						
					}
		                   
					
		            // Address and phone text skip validation and reach here right after trimming.
		            Intent i = new Intent();            
		            i.putExtra("title", text);
		            i.putExtra("size", fontSize);
		            i.putExtra("align", alignment);
		            i.putExtra("color", fontColor);
		        	
		        	// The font is named by its author, or by its remoteFile name without extension
		        	// when the author is empty, the same rule applyFont uses.
		        	String fontName = currentFont.author;
		        	if (fontName.equals(""))
		        		fontName = AppUtils.getFileNameWithoutExtension(currentFont.remoteFile);
		        	
		            i.putExtra("font", fontName);
		            i.putExtra("idx", fontIndex);
		            i.putExtra("width", textWidth);
		            setResult(Activity.RESULT_OK, i);
		            
		            finish();
					// Passing 0 and 0 right after finish turns off the exit animation; the cancel
					// handler does the same.
					overridePendingTransition(0,0);
					
			}
		});
		
		findViewById(R.id.btnCancel).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
						            
				Intent i = new Intent();
				// The cancel result carries the raw, untrimmed field text, not the trimmed text
				// field.
				i.putExtra("title", editText.getText().toString());
	            i.putExtra("idx", fontIndex);
	            setResult(Activity.RESULT_CANCELED, i);
				finish();
				overridePendingTransition(0,0);
							
			}
		});
		
		// Maker, address and phone modes hide the tool layouts but still bind these listeners;
		// only title mode skips them.
		if(!isTitle)
		{
			findViewById(R.id.ivTextColor1).setOnClickListener(this);
			findViewById(R.id.ivTextColor2).setOnClickListener(this);
			findViewById(R.id.ivTextColor3).setOnClickListener(this);
			findViewById(R.id.ivTextColor4).setOnClickListener(this);
			findViewById(R.id.ivTextColor5).setOnClickListener(this);
			findViewById(R.id.ivTextColor6).setOnClickListener(this);
			findViewById(R.id.ivTextColor7).setOnClickListener(this);
			findViewById(R.id.ivTextColor8).setOnClickListener(this);
			findViewById(R.id.ivTextColor9).setOnClickListener(this);
			findViewById(R.id.ivTextColor10).setOnClickListener(this);
			findViewById(R.id.ivTextColor11).setOnClickListener(this);
			findViewById(R.id.ivTextColor12).setOnClickListener(this);
			findViewById(R.id.ivTextColor13).setOnClickListener(this);
			findViewById(R.id.sizePlus).setOnClickListener(this);
			findViewById(R.id.sizeMinus).setOnClickListener(this);
			findViewById(R.id.leftAlign).setOnClickListener(this);
			findViewById(R.id.centerAlign).setOnClickListener(this);
			findViewById(R.id.rightAlign).setOnClickListener(this);
			findViewById(R.id.bigSize).setOnClickListener(this);
			findViewById(R.id.mediumSize).setOnClickListener(this);
			findViewById(R.id.smallSize).setOnClickListener(this);
		}
		new FontLoadTask().execute();
	}
    
    @Override
    public void onClick(View v) 
    {
    	switch (v.getId()) 
    	{
    	case R.id.ivTextColor1:
			{
				// The white swatch gives the field a grey background, as applyFont also does for
				// white. Every other swatch restores the textfield drawable.
				editText.setTextColor(Color.WHITE) ;
				fontColor = Color.WHITE;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundColor(0xFF888888) ;
			}
			break;
		case R.id.ivTextColor2:
			{
				editText.setTextColor(Color.BLACK) ;
				fontColor = Color.BLACK;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor3:
			{
				editText.setTextColor(-4194304) ;
				fontColor = -4194304;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor4:
			{
				editText.setTextColor(Color.RED) ;
				fontColor = Color.RED;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor5:
			{
				editText.setTextColor(-16384) ;
				fontColor = -16384;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor6:
			{
				editText.setTextColor(Color.YELLOW) ;
				fontColor = Color.YELLOW;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor7:
			{
				editText.setTextColor(-7155632) ;
				fontColor = -7155632;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor8:
			{
				editText.setTextColor(-16732080) ;
				fontColor = -16732080;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor9:
			{
				editText.setTextColor(-16731920) ;
				fontColor = -16731920;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor10:
			{
				editText.setTextColor(-16748352) ;
				fontColor = -16748352;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor11:
			{
				editText.setTextColor(-16768928) ;
				fontColor = -16768928;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
		case R.id.ivTextColor12:
			{
				editText.setTextColor(-9424736) ;
				fontColor = -9424736;
				currentColorView.setBackgroundColor(fontColor);
				editText.setBackgroundResource(R.drawable.textfield) ;
			}
			break;
    	case R.id.ivTextColor13:
    		{
    			// The picked colour is delivered through ColorChangeListener, which receives this
    			// activity; nothing in this method changes fontColor for this case.
    			ColorPickerDialog colorPickerDialog = new ColorPickerDialog(this, fontColor, false, new ColorChangeListener(this));
    			colorPickerDialog.show();
    		}
    		break;
		case R.id.bigSize:
			{
				// Each width button stores its value and resets the other two buttons to their
				// plain drawables, keeping exactly one highlighted.
				textWidth = 1;
				findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size_h));
				findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
				findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
			}
			break;
		case R.id.mediumSize:
			{
				textWidth = 2;
				findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size_h));
				findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
				findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size));
			}
			break;
		case R.id.smallSize:
			{
				textWidth = 3;
				findViewById(R.id.smallSize).setBackground(getResources().getDrawable(R.drawable.font_small_size_h));
				findViewById(R.id.bigSize).setBackground(getResources().getDrawable(R.drawable.font_big_size));
				findViewById(R.id.mediumSize).setBackground(getResources().getDrawable(R.drawable.font_medium_size));
			}
			break;
    	case R.id.sizePlus:
    		{
    			fontSize++;
    			// Example: at 30 a further tap on plus computes 31 and clamps back to 30; minus
    			// clamps the same way at 9.
    			if(fontSize>30) fontSize=30;
            	
            	TextFormatter.setText(new StringBuilder(), fontSize, "", fontSizeView);
            	editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    		}
    		break;
    	case R.id.sizeMinus:
    		{
    			fontSize--;
    			if(fontSize<9) fontSize=9;
            	
            	TextFormatter.setText(new StringBuilder(), fontSize, "", fontSizeView);
            	editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    		}
    		break;
    	case R.id.centerAlign:
    		{
    			// These alignment codes match the values initViews reads when restoring the state.
    			alignment = 0;
                editText.setGravity(Gravity.CENTER);
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
    		}
    		break;
    	case R.id.leftAlign:
    		{
    			alignment = 1;
                editText.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align_d));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align));
    		}
    		break;
    	case R.id.rightAlign:
    		{
    			alignment = 2;
                editText.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
                findViewById(R.id.rightAlign).setBackground(getResources().getDrawable(R.drawable.right_align_d));
                findViewById(R.id.leftAlign).setBackground(getResources().getDrawable(R.drawable.left_align));
                findViewById(R.id.centerAlign).setBackground(getResources().getDrawable(R.drawable.center_align));
    		}
    		break;
    	}
    }

    /**
     * Tries three typefaces in turn: the asset "font/<author>.ttf", then PageRenderer.loadTypeface
     * by name, then SANS_SERIF. Any exception moves it to the next step.
     */
    public final void applyFont()
    {        	     	
    	try{
    		editText.setTypeface(Typeface.createFromAsset(getAssets(), "font/" + currentFont.author + ".ttf"));
    	}
    	catch(Exception e)
    	{
        	try{
        		
        		if(editText == null) return;
            	
        		// For the second attempt an empty author falls back to the remoteFile name:
        		// remoteFile "dir/X.ttf" becomes name "X" and then "X.ttf".
        		String fontName = currentFont.author;
            	if (fontName.equals(""))
            		fontName = AppUtils.getFileNameWithoutExtension(currentFont.remoteFile);
            	
                Typeface typeface = PageRenderer.loadTypeface(fontName + ".ttf", context);
            	
        		editText.setTypeface(typeface);
                
        	}
        	catch(Exception ex)
        	{
        		editText.setTypeface(Typeface.SANS_SERIF);
        	}
    	}
    	        
		// After whichever typeface was set, the label shows currentFont.path and the size and
		// white-text background are reapplied.
		fontNameView.setText(currentFont.path);
		editText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontSize);
    	if(fontColor==Color.WHITE) editText.setBackgroundColor(0xFF888888);
   }


	/**
	 * Needs its font field set before execute, since doInBackground reads font.remoteFile and
	 * font.remoteFileAlt.
	 */
	public class FontDownloadTask extends AsyncTask<Void, Integer, Void> {

		public LoadingDialog progressDialog;
		public Settings font;

		@Override
		public Void doInBackground(Void... params) {

			AppUtils.getServerUrl(InputTextLandActivity.this);			
			String address = String.format("https://files.example/" + font.remoteFile);
			
			// The file is saved under StoragePaths.fontPath with the name that getFileName derives
			// from remoteFile.
			String fileName = AppUtils.getFileName(font.remoteFile);
			String fileTo = String.format("%s/%s", StoragePaths.fontPath, fileName);
			
			AppUtils.downloadFile(address, fileTo);
			
			File file = new File(fileTo);
			
			// If no .ttf file appears after the first download, the .zip address is fetched and
			// saved as a .zip. That archive is then unzipped into the .ttf path.
			if(!file.exists())
			{
				// Example: "a.ttf" becomes "a.zip" for both the download address and the saved
				// path.
				String fileName2 = fileName.replaceAll(".ttf", ".zip");
				String fileTo2 = String.format("%s/%s", StoragePaths.fontPath, fileName2);
								
				AppUtils.downloadFile(address.replaceAll(".ttf", ".zip"), fileTo2);
				
				File file2 = new File(fileTo2);

				if(file2.exists())
				{
					try {
						
						File to = new File(String.format("%s/%s", StoragePaths.fontPath, fileName));
						
						// The archive is unpacked into the .ttf path; an unzip failure is only
						// printed, and the alternate file is still fetched.
						PageRenderer.unzip(file2, to);
						
					} catch (Exception e) {
						
						e.printStackTrace();
					}
				}
			}
			
			AppUtils.getServerUrl(InputTextLandActivity.this);			
			address = String.format("https://files.example/%s", font.remoteFileAlt);
			
			fileName = AppUtils.getFileName(font.remoteFileAlt);
			fileTo = String.format("%s/%s", StoragePaths.fontPath, fileName);
			
			// The second file goes through downloadToFile, not downloadFile, and gets no existence
			// check or zip fallback.
			AppUtils.downloadToFile(address, fileTo);
			
			return null;
		}
	
		@Override
		public void onPostExecute(Void result) {
			
			// The dialog is dismissed even when the task was cancelled.
			progressDialog.dismiss();
			
			// Saving kind 10 fonts into FontNewDb lets FontLoadTask's group and mode check see
			// them on its next run.
			if(font.kind == 10)
			{
				FontNewDb fontNewDb = new FontNewDb(InputTextLandActivity.this);
				fontNewDb.open();
				fontNewDb.saveFont(font);
				fontNewDb.dbHelper.close();				
			}
			
			// currentFont switches even after a cancel; only applyFont is skipped in that case.
			currentFont = font;
			
			if ( !isCancelled() ){
				applyFont();
			}
		}
	
		@Override
		public void onPreExecute() {
			progressDialog = new LoadingDialog(InputTextLandActivity.this);
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	
		/**
		 * Nothing in doInBackground calls publishProgress, so this never receives values.
		 */
		@Override
		public void onProgressUpdate(Integer... values) {
			
		}
	}
	
}
