/*
 * Lets a Dagger component inject dependencies into a MainActivity instance.
 */
package cn.obvonex.fabric;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
