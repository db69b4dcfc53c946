/*
 * Empty class with no fields, methods or state of its own.
 */
package cn.obvonex.fabric;

public final class WarehouseApp_ComponentTreeDeps {
}
