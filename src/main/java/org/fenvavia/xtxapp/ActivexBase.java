/*
 * Empty base class; ActivexVariant extends it, and it declares no members.
 */
package org.fenvavia.xtxapp;

public class ActivexBase {
}
