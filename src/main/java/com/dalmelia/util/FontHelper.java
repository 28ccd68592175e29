/*
 * Acts as a LayoutInflater factory that builds text widgets itself only when their XML carries a
 * font attribute, applying the typeface from TypeFaceProvider. It returns null for everything
 * else, so the inflater creates those views normally. The tag name selects a constructor from a
 * static table filled once at class load. Editable fields with a non-empty hint also get a
 * TextWatcher that swaps between two lazily cached typefaces as text is entered or cleared. One
 * shared instance is exposed through i().
 */
package com.dalmelia.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.ExtractEditText;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.hp.esupplies.HPTitleView;
import com.hp.esupplies.R;

import java.util.HashMap;
import java.util.Map;

public class FontHelper implements LayoutInflater.Factory2 {
	
	/**
	 * Single shared instance; it holds no per-instance state, and the only mutable state is the
	 * static typeface cache below.
	 */
	private static FontHelper sInstance= new FontHelper();
	public final static String ATTRIB_TTF= "ttf";
	
	private interface TextViewCreator {
		TextView create(Context ctx,AttributeSet attrs);
	}
	
	/**
	 * Looked up by the exact tag string the inflater passes: framework widgets under their short
	 * names and the last two entries under fully qualified names. Any other spelling of the same
	 * class is not handled here.
	 */
	private static Map<String,TextViewCreator> sTextViewAndSons= new HashMap<String,TextViewCreator>();
	
	static {
		/*
		 * TextView and its subclasses that may carry a custom font.
		 */
		
		sTextViewAndSons.put("TextView",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new TextView(ctx,attrs);
			}
		});
		sTextViewAndSons.put("Button",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new Button(ctx,attrs);
			}
		});
		sTextViewAndSons.put("CheckedTextView",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new CheckedTextView(ctx,attrs);
			}
		});
		sTextViewAndSons.put("Chronometer",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new Chronometer(ctx,attrs);
			}
		});
		sTextViewAndSons.put("EditText",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new EditText(ctx,attrs);
			}
		});
		sTextViewAndSons.put("AutoCompleteTextView",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new AutoCompleteTextView(ctx,attrs);
			}
		});
		sTextViewAndSons.put("CheckBox",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new CheckBox(ctx,attrs);
			}
		});
		sTextViewAndSons.put("MultiAutoCompleteTextView",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new MultiAutoCompleteTextView(ctx,attrs);
			}
		});
		sTextViewAndSons.put("RadioButton",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new RadioButton(ctx,attrs);
			}
		});
		sTextViewAndSons.put("Switch",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new Switch(ctx,attrs);
			}
		});
		sTextViewAndSons.put("ToggleButton",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new ToggleButton(ctx,attrs);
			}
		});
		sTextViewAndSons.put("android.inputmethodservice.ExtractEditText",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new ExtractEditText(ctx,attrs);
			}
		});
		sTextViewAndSons.put("com.hp.esupplies.HPTitleView",new TextViewCreator() {
			
			@Override
			public TextView create(Context ctx,AttributeSet attrs) {
				return new HPTitleView(ctx,attrs);
			}
		});
	}
	
	public static FontHelper i() {
		return sInstance;
	}

	@Override
	public View onCreateView(String name,Context context,AttributeSet attrs) {
		if(sTextViewAndSons.containsKey(name)) {
			TextViewCreator creator= sTextViewAndSons.get(name);

			// Reads the first styleable entry as the font name and recycles the array before any
			// view is created.
			TypedArray a= context.obtainStyledAttributes(attrs,R.styleable.FontHelper);
			String font= a.getString(0);
			a.recycle();
			// A missing or empty font falls through to the null return at the end, leaving the
			// view to default inflation.
			if(!TextUtils.isEmpty(font)) {
				TextView result= creator.create(context,attrs);
				result.setTypeface(TypeFaceProvider.getTypeFace(context,font));
				// isAssignableFrom also matches the EditText subclasses in the table, such as
				// AutoCompleteTextView and ExtractEditText.
				if(EditText.class.isAssignableFrom(result.getClass())) {
					EditText et= (EditText) result;
					if(!TextUtils.isEmpty(et.getHint())) {
						// Both cached typefaces are loaded on the first hinted field and reused by
						// every later one; the watcher's constructor then replaces the attribute
						// font set above.
						if(sHPSimplified_Lt==null) {
							sHPSimplified_Lt= TypeFaceProvider.getTypeFace(context,"HPSimplified_Lt");
							sHPSimplified_LtIt= TypeFaceProvider.getTypeFace(context,"HPSimplified_LtIt");
						}
						et.addTextChangedListener(new FontSwitcherOnHint(et,sHPSimplified_Lt,sHPSimplified_LtIt));
					}
					// The background drawable is detached and set again, and the field is moved to
					// a software layer, for every EditText given a font, hinted or not.
					Drawable d= et.getBackground();
					et.setBackgroundDrawable(null);
					et.setBackgroundDrawable(d);
					et.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
				}
				return result;
			}
		}
		return null;
	}
	
	/**
	 * Static cache shared across all inflations; it stays null until a hinted EditText is created.
	 */
	private static Typeface sHPSimplified_Lt= null;
	private static Typeface sHPSimplified_LtIt= null;
	
	/**
	 * Shows an EditText in the hint typeface while it is empty
	 * and in the normal typeface once text is entered.
	 * 
	 *
	 */
	private static class FontSwitcherOnHint implements TextWatcher {
		
		private EditText mTarget;
		private Typeface mNormalTypeFace;
		private Typeface mHintTypeFace;
		
		FontSwitcherOnHint(EditText forText,Typeface normalTypeFace,Typeface hintTypeFace) {
			mTarget= forText;
			mNormalTypeFace= normalTypeFace;
			mHintTypeFace= hintTypeFace;
			// Sets the starting typeface at once, since the watcher only reacts to later edits;
			// for example, a field inflated empty starts in the hint typeface.
			mTarget.setTypeface(mTarget.length()==0?mHintTypeFace:mNormalTypeFace);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s,int start,int count,int after) {
			//nothing
		}

		@Override
		public void onTextChanged(CharSequence s,int start,int before,int count) {
			// nothing
		}

		@Override
		public void afterTextChanged(Editable editable) {
			mTarget.setTypeface(editable.length()==0?mHintTypeFace:mNormalTypeFace);
		}
		
	}

	/**
	 * The parent is ignored; both factory entry points share the same lookup.
	 */
	@Override
	public View onCreateView(View parent,String name,Context context,AttributeSet attrs) {
		return onCreateView(name,context,attrs);
	}
}
