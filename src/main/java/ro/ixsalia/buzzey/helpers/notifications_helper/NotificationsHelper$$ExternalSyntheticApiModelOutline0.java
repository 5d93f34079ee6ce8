/*
 * Empty abstract class with no members, state or behaviour.
 */
package ro.ixsalia.buzzey.helpers.notifications_helper;

public abstract class /* synthetic */ NotificationsHelper$$ExternalSyntheticApiModelOutline0 {
}
