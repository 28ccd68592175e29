package com.hp.esupplies.shopping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.hp.esupplies.network.CatalogSupply.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

/** The shopping list kept by ShoppingService: its rules and the file that carries it over. */
@RunWith(RobolectricTestRunner.class)
public class ShoppingServiceTest {

    @Test
    public void theCartIsSavedAndReadBackByTheNextServiceWithoutRepeatsOrUnknownColors() {
        Context ctx = RuntimeEnvironment.getApplication();
        ShoppingService first = new ShoppingService(ctx);
        first.addColorToCart("CH340A", Color.BLACK);
        first.addColorToCart("CH340A", Color.CYAN);
        first.addColorToCart("CH340A", Color.BLACK);
        first.addColorToCart("CN555A", Color.UNKNOWN);
        first.saveCart();

        ShoppingService next = new ShoppingService(ctx);
        assertEquals(2, next.noOfItemInCart());
        assertEquals(Arrays.asList(Color.BLACK, Color.CYAN), next.getCartInfo().get("CH340A"));
        // The sel-no shopping list is kept in a file of its own.
        assertEquals(0, new ShoppingService(ctx, true).noOfItemInCart());

        // Removing a printer's last color drops the printer.
        next.removeColorFromCart("CH340A", Color.BLACK);
        next.removeColorFromCart("CH340A", Color.CYAN);
        assertFalse(next.getCartInfo().containsKey("CH340A"));
        next.addColorToCart("CH340A", Color.YELLOW);
        next.clearCart();
        assertEquals(0, new ShoppingService(ctx).noOfItemInCart());
    }
}
