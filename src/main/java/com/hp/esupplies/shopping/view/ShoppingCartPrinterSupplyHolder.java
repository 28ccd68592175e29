/*
 * Vertical layout that shows one printer header in a shopping cart, with a collapsible ink-level
 * gauge and room for added option views. addPrinterView must run first: it inflates the container
 * and stores the root, gauge, hint icon and header that the other methods use. It fills the header
 * from the curated printer list, or, after the sell-number constructor, from the given name, image
 * and supplies. Tapping the header toggles the expanded flag, and syncExpanded shows or hides the
 * gauge to match. For curated printers, the supplies arrive later through a callback that updates
 * the gauge.
 */
package com.hp.esupplies.shopping.view;

import android.animation.LayoutTransition;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmelia.util.Callback;
import com.dalmelia.util.L;
import com.hp.esupplies.R;
import com.hp.esupplies.application.AppServices;
import com.hp.esupplies.network.CatalogSupply;
import com.hp.esupplies.printers.CuratedPrinter;
import com.hp.esupplies.printers.PrinterSupplyView;
import com.hp.esupplies.shopping.IShoppingService;
import com.hp.esupplies.shopping.ShoppingCartActivity;
import com.squareup.picasso.Picasso;

import java.util.List;

/** 
 * Printer supply view holder component for shopping carts.
 */
public class ShoppingCartPrinterSupplyHolder
  extends LinearLayout
{
  
  private List<CatalogSupply> mSupply;
  
  private String mSellNo;
  
  private int mSellImage;
  
  /**
   * True only after the sell-number constructor; chooses which branch of getPrinterView fills the
   * header.
   */
  private boolean mIsForSelNo;
  
  /**
   * Starts false, so the gauge is hidden when the view is first built.
   */
  private boolean mExpanded = false;
  
  /**
   * Set by getPrinterView; resetCartridgeViews and addOptionView need addPrinterView to have run
   * first.
   */
  private ViewGroup mRoot = null;
  
  private View mView; 
  
  private PrinterSupplyView mInkLevels = null;
  
  private ImageView mHintText = null;

  public ShoppingCartPrinterSupplyHolder(Context context)
  {
    this(context, null);
  }

  public ShoppingCartPrinterSupplyHolder(Context context, AttributeSet attrs)
  {
    this(context, attrs, -1);
  }

  public ShoppingCartPrinterSupplyHolder(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
    setOrientation(LinearLayout.VERTICAL);
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
  }

  public ShoppingCartPrinterSupplyHolder(ShoppingCartActivity shoppingCartActivity,
      String sellNo, List<CatalogSupply> supply, int sellImage)
  {
    // Chains to the one-argument constructor, so orientation and layout params are set before the
    // sell-number fields are stored.
    this(shoppingCartActivity);
    mIsForSelNo = true;
    mSellNo = sellNo;
    mSupply = supply;
    mSellImage = sellImage;
  }

  public void addPrinterView (String printerID, IShoppingService service)
  {
      // Clears any earlier printer view, so repeated calls leave a single container.
      removeAllViews ();
      addView ( getPrinterView ( getContext (), printerID, LayoutInflater.from ( getContext () ), this, service ) );
  }

  public void resetCartridgeViews()
  {
    // Keeps the first two children and removes the rest; with five children it removes the last
    // three.
    mRoot.removeViews(2, mRoot.getChildCount() - 2);
  }

  public void hideGauge()
  {
    mInkLevels.setVisibility(GONE);
    mHintText.setVisibility(GONE);
    // Also stops header taps, so toggling cannot bring the gauge back.
    mView.setClickable(false);
  }

  private void syncExpanded()
  {
      if (mExpanded)
      {
        mInkLevels.setVisibility(VISIBLE);
        // The hint icon is marked selected while expanded and unselected while collapsed.
        mHintText.setSelected(true);
      }
      else
      {
        mInkLevels.setVisibility(GONE);
        mHintText.setSelected(false);
      }
  }

  private ShoppingCartPrinterSupplyHolder expand()
  {
      mExpanded = true;
      syncExpanded();
      return this;
  }

  private ShoppingCartPrinterSupplyHolder collapse()
  {
      mExpanded = false;
      syncExpanded();
      return this;
  }

  private ShoppingCartPrinterSupplyHolder toggle()
  {
      if (mExpanded)
      {
        collapse();
      }
      else
      {
        expand();
      }
      return this;
  }

  private View getPrinterView ( Context context, String printerPartNumber, LayoutInflater layoutInflater, ViewGroup parent, IShoppingService shoppingService )
  {
    ViewGroup view = (ViewGroup) layoutInflater.inflate(R.layout.shoppin_cart_printer_container, parent, false);
    mInkLevels = (PrinterSupplyView) view.findViewById(R.id.ink_levels_for_shopping_cart);
    mInkLevels.setShoppingService(shoppingService);
    LayoutTransition lt = new LayoutTransition();
    // Null animators make removals and the layout shifts they cause happen at once, while
    // appearing views keep the default animation.
    lt.setAnimator(LayoutTransition.CHANGE_DISAPPEARING, null);
    lt.setAnimator(LayoutTransition.DISAPPEARING, null);
    view.setLayoutTransition(lt);
    mHintText = (ImageView) view.findViewById(R.id.show_hide_hint_text);

    mView = view.findViewById(R.id.printer_clickable_header);
    mView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
            toggle();
        }
    });

    if (!mIsForSelNo)
    {
      // Looks up the curated printer by part number and falls back to the shop-now printer when
      // there is no match.
      CuratedPrinter cp = AppServices.i().getCuratedPrinterList()
              .getUsingPartNumber(printerPartNumber);
      if (cp == null)
      {
        cp = AppServices.i().getCuratedPrinterList().getPrinterForShopNow();
      }
      String name = cp.displayName();
      TextView nameText = (TextView) view.findViewById(R.id.printer_name);
      nameText.setText(name);

      // A null image URL becomes an empty string, so Picasso is called only when a URL exists.
      String url = cp.imageUrl() != null ? cp.imageUrl().toString(): "";
      if (!TextUtils.isEmpty(url))
      {
          Picasso.with(context).load(url).placeholder ( R.drawable.placeholder_printer ).into((ImageView) view.findViewById(R.id.printer_image));
      }

      mInkLevels.update(cp);
      // The gauge is first drawn from the curated printer, then refreshed when the supplies lookup
      // calls back.
      AppServices.i().getSureService().suppliesForPrinter(cp.getPartNumber(), new OnSupplyRetrieved(mInkLevels));

    }
    else
    {
      TextView nameText = (TextView) view.findViewById(R.id.printer_name);
      nameText.setText(mSellNo);
      ((ImageView) view.findViewById(R.id.printer_image)).setImageResource(mSellImage);
      mInkLevels.setSelNo(mSellNo);
      L.D(this, "supply is " + mSupply);
      mInkLevels.update(mSupply);
      // Fades the gauge to full opacity here; the curated branch does this in the callback
      // instead.
      mInkLevels.animate().alpha(1.0f);
    }
    mRoot = view;
    // Applies the current expanded flag to the new views, which hides the gauge on first build.
    syncExpanded();
    return view;
  }

  public ShoppingCartPrinterSupplyHolder addOptionView(View toadd)
  {
    // Option views go after the first two children, which resetCartridgeViews keeps.
    mRoot.addView(toadd);
    return this;
  }

  /**
   * Holds the gauge that was current when the request was made, so a later addPrinterView does not
   * redirect the result.
   */
  private class OnSupplyRetrieved implements Callback<List<CatalogSupply>>
  {
    PrinterSupplyView target;

    private OnSupplyRetrieved(PrinterSupplyView target)
    {
      this.target = target;
    }

    public void done(List<CatalogSupply> result, Exception error)
    {
      // Passes the result to the gauge, then makes the gauge fully opaque.
      target.update(result);
      target.setAlpha(1.0f);
    }
  }
}
