/*
 * Builds shopping data from an EzBuy XML response as a SAX handler: each p element becomes an
 * HPShoppingInfo, and each r element inside it becomes an HPShoppingOffer attached to that info,
 * with a CIDealer recorded for each distinct reseller id. startDocument must run first, since it
 * creates the item list and dealer map that the other callbacks fill. Attributes of p and r are
 * captured at their start tags, while the text of the child tags n, u and m is collected into a
 * per-offer map as each one closes. Products or offers whose construction throws are dropped
 * silently, and the two getters expose the results after parsing.
 */
package com.hp.esupplies.shoppingServices.EzBuy;

import com.hp.esupplies.shoppingServices.BaseParsingHandler;
import com.hp.esupplies.shoppingServices.CI.CIDealer;
import com.hp.esupplies.shoppingServices.HPShoppingInfo;
import com.hp.esupplies.shoppingServices.HPShoppingOffer;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class EzBuyParsingHandler extends BaseParsingHandler
{
   /**
    * Keyed by reseller id and created in startDocument; it stays null until then, so
    * getParsedDealerInfo returns null before parsing starts.
    */
   private HashMap<String, CIDealer>         fDealers         = null;
   private LinkedList<HPShoppingInfo>        fItems;                
   /**
    * Product currently open; null outside a p element and while inside a p whose construction
    * failed.
    */
   HPShoppingInfo                            fCurrentInfo;          
   /**
    * Attributes and child-tag texts of the r element being parsed; together with fTagsMap they
    * exist only between the r start and end tags.
    */
   Map<String, String>                       fOfferAttributesMap;   
   HashMap<String, String>                   fTagsMap;              
   /**
    * Text seen since the last end tag, cleared at every endElement, so a leaf tag's value is the
    * text that arrived after the previous tag closed, then trimmed.
    */
   private final StringBuilder               fInnerText       =
                                                                 new StringBuilder();
   private Map<String, String>               fModelsNameMap;
   private final boolean                     fPresentHPStoreOnly;

   /**
    * Matched case-sensitively against the local name, unlike p and r, which are compared ignoring
    * case.
    */
   private static final LinkedList<String>   kSUPPORTED_TAGS;

   static
   {
      kSUPPORTED_TAGS = new LinkedList<String>();
      kSUPPORTED_TAGS.add("n");
      kSUPPORTED_TAGS.add("u");
      kSUPPORTED_TAGS.add("m");
   }

   public EzBuyParsingHandler(Map<String, String> aModelNameMap)
   {
      super();
      fModelsNameMap = aModelNameMap;
      fPresentHPStoreOnly = false;
   }

   public void characters(char[] aChars, int aStart, int aLength) throws SAXException
   {
      super.characters(aChars, aStart, aLength);

      if (aLength > 0)
      {
         fInnerText.append(aChars, aStart, aLength);
      }
   }

   public void startElement(String anURI, String aLocalName, String aQualifiedName,
         Attributes anAttributes) throws SAXException
   {
      super.startElement(anURI, aLocalName, aQualifiedName, anAttributes);
      // If HPShoppingInfo construction throws, the product is skipped and fCurrentInfo is not
      // reassigned, so it stays null because endElement cleared it after the previous product.
      if (aLocalName.equalsIgnoreCase("p"))
      {
         try
         {
            fCurrentInfo = new HPShoppingInfo(fModelsNameMap, makeAttributesMap(anAttributes));
            fItems.add(fCurrentInfo);
         }
         catch (Exception e)
         {
            // ignore exception
         }
      }
      else if (aLocalName.equalsIgnoreCase("r"))
      {
         fOfferAttributesMap = makeAttributesMap(anAttributes);
         // A fresh tag map for each offer keeps texts from one r out of the next.
         fTagsMap = new HashMap<String, String>();
      }
   }

   public void endElement(String aUri, String aLocalName, String aName) throws SAXException
   {
      super.endElement(aUri, aLocalName, aName);
      if (aLocalName.equalsIgnoreCase("p"))
      {
         fCurrentInfo = null;
      }
      else if (aLocalName.equalsIgnoreCase("r"))
      {
         // When the filter is on, an offer is skipped only if its t attribute is present and
         // differs from "hp" ignoring case; a missing t keeps the offer.
         boolean theAddOfferFlag = true;
         if (fPresentHPStoreOnly)
         {
            final String s;
            if (fOfferAttributesMap != null)
            {
               s = fOfferAttributesMap.get("t");
            }
            else
            {
               s = null;
            }
            if (s != null && s.compareToIgnoreCase("hp") != 0)
            {
               theAddOfferFlag = false;
            }
         }
         if (theAddOfferFlag)
         {
            // addDealer runs only after the offer was built and added. When the enclosing p was
            // rejected, fCurrentInfo is null, and the exception from addOffer is swallowed, so
            // neither the offer nor its dealer is kept.
            try
            {
               HPShoppingOffer theOffer =
                     new HPShoppingOffer(fOfferAttributesMap, fTagsMap);
               fCurrentInfo.addOffer(theOffer);
               addDealer(fOfferAttributesMap, fTagsMap);
            }
            catch (Exception e)
            {
               // ignore exception
            }
         }
         fOfferAttributesMap = null;
         fTagsMap = null;
      }
      else if (kSUPPORTED_TAGS.contains(aLocalName))
      {
         // Valid only inside an r element, where fTagsMap is non-null; a repeated tag overwrites
         // the earlier text. Example: "<n> Shop A </n>" stores n -> "Shop A".
         fTagsMap.put(aLocalName, fInnerText.toString().trim());
      }
      // Runs after every end tag, including p and r, so each leaf's value starts from the text
      // after the preceding closing tag.
      fInnerText.setLength(0);
   }

   /**
    * Records a dealer only the first time its id is seen, so later offers from the same reseller
    * keep the first name; the LinkedHashMap keeps dealers in first-seen order.
    */
   private void addDealer(Map<String, String> anAttribsMap, Map<String, String> aTagsMap)
   {
      String dealerID = anAttribsMap.get("id");
      if (!fDealers.containsKey(dealerID))
      {
         CIDealer ciDealer = new CIDealer();
         ciDealer.setDealerName(aTagsMap.get("n"));
         ciDealer.setDealerID(anAttribsMap.get("id"));
         fDealers.put(dealerID, ciDealer);
      }
   }

   @Override
   public void startDocument() throws SAXException
   {
      super.startDocument();
      fDealers = new LinkedHashMap<String, CIDealer>();
      fItems = new LinkedList<HPShoppingInfo>();
   }

   public Collection<HPShoppingInfo> getParsedShoppingInfos()
   {
      // Returns the live list that parsing fills, or null before startDocument.
      return fItems != null ? fItems : null;
   }

   public Collection<CIDealer> getParsedDealerInfo()
   {
      return fDealers != null ? fDealers.values() : null;
   }

   /**
    * Returns null when there are no attributes; otherwise it maps each attribute's local name to
    * the value looked up by that name, skipping attributes without a local name. Example: pn="X1"
    * gives {pn=X1}.
    */
   private Map<String, String> makeAttributesMap(Attributes anAttribs)
   {
      Map<String, String> theMap = null;
      if (anAttribs != null)
      {
         int theCount = anAttribs.getLength();
         if (theCount > 0)
         {
            theMap = new HashMap<String, String>();
         }
         for (int theIndex = 0; theIndex < theCount; ++theIndex)
         {
            String theTag = anAttribs.getLocalName(theIndex);
            if (theTag != null)
            {
               theMap.put(theTag, anAttribs.getValue(theTag));
            }
         }
      }
      return theMap;
   }
}
