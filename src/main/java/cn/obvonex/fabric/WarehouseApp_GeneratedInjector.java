/*
 * Lets the application-level component inject dependencies into WarehouseApp.
 */
package cn.obvonex.fabric;

public interface WarehouseApp_GeneratedInjector {
  void injectWarehouseApp(WarehouseApp warehouseApp);
}
