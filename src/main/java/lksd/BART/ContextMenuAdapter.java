/*
 * Builds the context-menu rows from a CtxMenuItemData array, with one row per position. A
 * ViewHolder kept in each row's tag lets a recycled row skip inflating and lookups. Each row shows
 * the item's icon and its text. BART.bUseWebViewInContextMenu decides whether the text is HTML in
 * a WebView or plain text in a TextView. The flag is read both when a row is inflated and when it
 * is filled, so it must keep one value while rows are reused; otherwise the holder field needed is
 * null.
 */
package lksd.BART;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.net.MalformedURLException;

public class ContextMenuAdapter extends ArrayAdapter {       
  Context context;             
  int layoutResourceId;        
  CtxMenuItemData[] data = null;
  Version version;
 
  public ContextMenuAdapter(Context context, int layoutResourceId, CtxMenuItemData[] data, Version version) {
    super(context, layoutResourceId, data);
    this.layoutResourceId = layoutResourceId;
    this.context = context;
    this.data = data;
    this.version = version;
  }
 
  // note position is the row of the dropdown menu
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View row = convertView;
    ViewHolder holder;
 
    if(row == null)
    {
      // The context must be an Activity, since its layout inflater is used.
      LayoutInflater inflater = ((Activity)context).getLayoutInflater();
      row = inflater.inflate(layoutResourceId, parent, false);     
      // the holder is created only for a newly inflated row
      holder = new ViewHolder();
      holder.imgIcon = row.findViewById(R.id.ctx_menu_icon);
      if (BART.bUseWebViewInContextMenu)
        holder.webView = row.findViewById(R.id.ctx_menu_text);
      else
        holder.txtView = row.findViewById(R.id.ctx_menu_text);       
      row.setTag(holder);
    } 
    else {
      holder = (ViewHolder)row.getTag();
    }

    CtxMenuItemData item = data[position];
    row.setBackgroundColor(Theme.colorBackground);
    
    if (BART.bUseWebViewInContextMenu) {
      String sText = item.text;
      holder.webView.setBackgroundColor(Theme.colorBackground);
      String sURL = "";
      try {
        // The base URL is the folder of the interface font, so relative URLs in the item HTML
        // resolve there; it stays empty when the version has no interface font.
        if (version.interfaceFont != null)
          sURL = String.valueOf(version.interfaceFont.getParentFile().toURL());
      } catch (MalformedURLException e) {
        e.printStackTrace();
      }

      holder.webView.loadDataWithBaseURL(sURL,sText, "text/html", "utf-8", null);
      holder.webView.getSettings().setJavaScriptEnabled(false);    
      holder.webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(false);
      holder.webView.getSettings().setSupportMultipleWindows(false);
      holder.webView.getSettings().setSupportZoom(true);
      holder.webView.setVerticalScrollBarEnabled(false);
      holder.webView.setHorizontalScrollBarEnabled(false);
    } else {
      holder.txtView.setText(item.text);
      File fontFile = null;
      // The typeface is chosen in order: first the interface font if its file exists, then the
      // version font under BART.root when glyphs are not displayed and a name is set.
      if (version.interfaceFont != null && version.interfaceFont.exists()) {
        fontFile = version.interfaceFont;
        holder.txtView.setTypeface(Typeface.createFromFile(fontFile));
      } else if (!version.bDisplayGlyphs && !"".equals(version.fontFileName)) {
        fontFile = new File(BART.root, version.fontFileName);
        if (fontFile.exists()) {
          holder.txtView.setTypeface(Typeface.createFromFile(fontFile));
        }
      }
      // For example, an interface font named "Lateef..." gives 20sp and any other gives 16sp.
      holder.txtView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 
        version.interfaceFontFileName.startsWith("Scheherazade") || version.interfaceFontFileName.startsWith("Lateef") ? 20 : 16);        
      holder.txtView.setPadding(5, 15, 5, 15);
      holder.txtView.setTextColor(Theme.colorText);
      holder.txtView.setBackgroundColor(Theme.colorBackground);
    }

    holder.imgIcon.setImageResource(item.icon);
    
    return row;     
  }
 
  /**
   * Only one of txtView and webView is filled for a row, matching the flag at inflate time.
   */
  static class ViewHolder
  {
    ImageView imgIcon;
    TextView txtView;       
    WebView webView;
  }

}
