/*
 * An empty abstract class in the menu activity package; it declares no fields or methods.
 */
package ro.ixsalia.buzzey.screens.session.restaurant.menu.activity;

public abstract class TableOrderCartActivity$$ExternalSyntheticApiModelOutline0 {
}
