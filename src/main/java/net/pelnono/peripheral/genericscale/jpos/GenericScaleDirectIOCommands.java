/*
 * Declares no constants or methods, so implementing it adds nothing.
 */
package net.pelnono.peripheral.genericscale.jpos;

public interface GenericScaleDirectIOCommands {

}
