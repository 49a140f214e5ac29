package lksd.BART;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class StrongsView extends ScrollView
{	
	//Variables
	int viewWidth = 0;
	int viewHeight = 0;		
	/**
	 * Text size in dip, used only for the centered Strong's number heading.
	 */
	int hdgTextSize = 24;
	/**
	 * Text size in dip, shared by every label cell and value cell in the rows below.
	 */
	int textSize = 20;
	
	//Constructor
	public StrongsView(Context context, String str, int width, int height)
	{
		// The ScrollView superclass must be constructed before any setters or addView calls on
		// this view.
		super(context);
		
		//Variables		
		viewWidth = width;
		viewHeight = height;
		MainView mainView;
		// Picks the pane whose style drives this panel: BART.mainView when bLastTouchedMain is
		// true, otherwise BART.mainViewLower. Value colors and fonts therefore follow the pane the
		// user last touched.
		if (BART.bLastTouchedMain)
			mainView = BART.mainView;
		else
			mainView = BART.mainViewLower;
		
		//Basic setup
		setVerticalScrollBarEnabled(true);
		setScrollContainer(true);
		
		//Inner layout params
		LinearLayout.LayoutParams cellParams100 = new LinearLayout.LayoutParams
			(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 100);
		// Rows get weight 1 inside the vertical main layout, so any spare height is shared among
		// them.
		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams
			(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, 1);
		// Label cells get weight 1 and value cells get weight 100 (cellParams100). Any width
		// handed out by weight in a row therefore goes almost entirely to the value.
		LinearLayout.LayoutParams cellParams1 = new LinearLayout.LayoutParams
			(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);				
		
		//Create the main layout
		LinearLayout mainLayout = new LinearLayout(context);
		mainLayout.setPadding(10, 10, 10, 10);
		mainLayout.setBackgroundColor(Theme.colorBackground);
		mainLayout.setOrientation(LinearLayout.VERTICAL);		
		mainLayout.setLayoutParams(new LinearLayout.LayoutParams			
			(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		
		//Colors to use		
		int colorText = mainView.textStyle.getPaint(2).getColor();
		
		//Split raw data into lines
		String temp[] = str.split("\n");
		
		//Make sure each line doesn't wrongly have a \r at the end of it!
		for (int i = 0; i < temp.length; i++)
			temp[i] = temp[i].replaceAll("\r", "");
		
		//Strong's number
		TextView strong = new TextView(context);
		strong.setLayoutParams(cellParams100);
		strong.setGravity(Gravity.CENTER);			
		strong.setBackgroundColor(Theme.colorBackground);
		strong.setTextColor(Theme.colorText);
		strong.setTextSize(TypedValue.COMPLEX_UNIT_DIP, hdgTextSize);
		// With an empty array the heading still appears, reading just "Strong's number ".
		strong.setText("Strong's number " + ((temp.length > 0) ? temp[0]:""));
		mainLayout.addView(strong);
		
		//Make sure to initially load the interface font
		mainView.loadInterfaceFont();
		
		//Lemma
		if (temp.length > 1 && !"".equals(temp[1]))
		{
			LinearLayout lemmaLayout = new LinearLayout(context);
			lemmaLayout.setBackgroundColor(Theme.colorBackground);
			lemmaLayout.setOrientation(LinearLayout.HORIZONTAL);		
			lemmaLayout.setLayoutParams(rowParams);		
			TextView lemma = new TextView(context);
			lemma.setBackgroundColor(Theme.colorBackground);
			lemma.setTextColor(Theme.colorText);
			lemma.setText("Lemma: ");
			lemma.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			lemma.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);
			// The label is added with cellParams1 through addView rather than setLayoutParams. The
			// other rows use setLayoutParams, and both give the same weight-1 cell.
			lemmaLayout.addView(lemma, cellParams1);
			TextView lemma2 = new TextView(context);
			lemma2.setLayoutParams(cellParams100);
			lemma2.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);
			// Uses the version's interface font only if that file is set and exists. Otherwise it
			// falls back to the typeface of the pane's paint at index 0. Typeface.createFromFile
			// builds a new Typeface on each call.
			if( (mainView.version.interfaceFont != null &&
				 mainView.version.interfaceFont.exists()))
			{
				lemma2.setTypeface(Typeface.createFromFile(mainView.version.interfaceFont));
			}
			else
			{
				lemma2.setTypeface(mainView.textStyle.getPaint(0).
					getTypeface());
			}
			lemma2.setBackgroundColor(Theme.colorBackground);
			lemma2.setTextColor(colorText);
			lemma2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);			
			lemma2.setText(temp[1]);
			lemmaLayout.addView(lemma2);
			mainLayout.addView(lemmaLayout);
		}
		
		//Translit
		if (temp.length > 2 && !"".equals(temp[2]))
		{
			LinearLayout translitRow = new LinearLayout(context);
			translitRow.setBackgroundColor(Theme.colorBackground);
			translitRow.setOrientation(LinearLayout.HORIZONTAL);		
			translitRow.setLayoutParams(rowParams);
			TextView translit = new TextView(context);
			translit.setLayoutParams(cellParams1);	
			translit.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);		
			translit.setBackgroundColor(Theme.colorBackground);
			translit.setTextColor(Theme.colorText);
			translit.setText("Translit: ");
			translit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			translitRow.addView(translit);
			// The variable is reused for the value cell once the label has been added to the row.
			translit = new TextView(context);
			translit.setLayoutParams(cellParams100);	
			translit.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);		
			translit.setBackgroundColor(Theme.colorBackground);
			translit.setTextColor(colorText);
			translit.setText(temp[2]);
			translit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);	
			translitRow.addView(translit);
			mainLayout.addView(translitRow);
		}
		
		//Pronun
		if (temp.length > 3 && !"".equals(temp[3]))
		{
			LinearLayout pronunRow = new LinearLayout(context);
			pronunRow.setBackgroundColor(Theme.colorBackground);
			pronunRow.setOrientation(LinearLayout.HORIZONTAL);		
			pronunRow.setLayoutParams(rowParams);
			TextView pronun = new TextView(context);
			pronun.setLayoutParams(cellParams1);	
			pronun.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			pronun.setBackgroundColor(Theme.colorBackground);
			pronun.setTextColor(Theme.colorText);
			pronun.setText("Pronun: ");
			pronun.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			pronunRow.addView(pronun);
			pronun = new TextView(context);
			pronun.setLayoutParams(cellParams100);	
			pronun.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			pronun.setBackgroundColor(Theme.colorBackground);
			pronun.setTextColor(colorText);
			pronun.setText(temp[3]);
			pronun.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			pronunRow.addView(pronun);
			mainLayout.addView(pronunRow);
		}
		
		//Deriv
		if (temp.length > 4 && !"".equals(temp[4]))
		{
			LinearLayout derivRow = new LinearLayout(context);
			derivRow.setBackgroundColor(Theme.colorBackground);
			derivRow.setOrientation(LinearLayout.HORIZONTAL);		
			derivRow.setLayoutParams(rowParams);
			TextView deriv = new TextView(context);
			deriv.setLayoutParams(cellParams1);				
			deriv.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			deriv.setBackgroundColor(Theme.colorBackground);
			deriv.setTextColor(Theme.colorText);
			deriv.setText("Deriv: ");
			deriv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			derivRow.addView(deriv);
			deriv = new TextView(context);
			deriv.setLayoutParams(cellParams100);	
			deriv.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			
			// Uses the same font choice as the lemma row: the existing interface font file,
			// otherwise the typeface of paint 0.
			if( (mainView.version.interfaceFont != null &&
				 mainView.version.interfaceFont.exists()))
			{
				deriv.setTypeface(Typeface.createFromFile(mainView.version.interfaceFont));
			}
			else
			{
				deriv.setTypeface(mainView.textStyle.getPaint(0).
					getTypeface());
			}
			deriv.setBackgroundColor(Theme.colorBackground);
			deriv.setTextColor(colorText);
			deriv.setText(temp[4]);
			deriv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			derivRow.addView(deriv);
			mainLayout.addView(derivRow);
		}
		
		//Strong's Defn
		if (temp.length > 5 && !"".equals(temp[5]))
		{
			LinearLayout defRow = new LinearLayout(context);
			defRow.setBackgroundColor(Theme.colorBackground);
			defRow.setOrientation(LinearLayout.HORIZONTAL);		
			defRow.setLayoutParams(rowParams);
			TextView definition = new TextView(context);
			definition.setLayoutParams(cellParams1);	
			definition.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			definition.setBackgroundColor(Theme.colorBackground);
			definition.setTextColor(Theme.colorText);
			definition.setText("Strong's Defn: ");
			definition.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			defRow.addView(definition);
			definition = new TextView(context);
			definition.setLayoutParams(cellParams100);
			definition.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			definition.setBackgroundColor(Theme.colorBackground);
			definition.setTextColor(colorText);
			definition.setText(temp[5]);
			definition.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			defRow.addView(definition);
			mainLayout.addView(defRow);
		}
		
		//KJV Defn
		if (temp.length > 6 && !"".equals(temp[6]))
		{
			LinearLayout kjvDefRow = new LinearLayout(context);
			kjvDefRow.setBackgroundColor(Theme.colorBackground);
			kjvDefRow.setOrientation(LinearLayout.HORIZONTAL);		
			kjvDefRow.setLayoutParams(rowParams);
			TextView kjvDef = new TextView(context);
			kjvDef.setLayoutParams(cellParams1);
			kjvDef.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			kjvDef.setBackgroundColor(Theme.colorBackground);
			kjvDef.setTextColor(Theme.colorText);
			kjvDef.setText("KJV Defn: ");
			kjvDef.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			kjvDefRow.addView(kjvDef);
			kjvDef = new TextView(context);
			kjvDef.setLayoutParams(cellParams100);
			kjvDef.setGravity(LinearLayout.TEXT_ALIGNMENT_GRAVITY |
							Gravity.LEFT);	
			kjvDef.setBackgroundColor(Theme.colorBackground);
			kjvDef.setTextColor(colorText);
			kjvDef.setText(temp[6]);
			kjvDef.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
			kjvDefRow.addView(kjvDef);
			mainLayout.addView(kjvDefRow);
		}
		
		//Final set-up and add view
		
		addView(mainLayout);
	}
}
