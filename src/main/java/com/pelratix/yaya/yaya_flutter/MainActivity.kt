/*
 * Hosts the Flutter UI, applies an immersive status bar once the activity is created, and
 * registers three native plugins on the Flutter engine.
 */
package com.pelratix.yaya.yaya_flutter

import android.os.Bundle
import android.util.Log
import com.gyf.immersionbar.ImmersionBar
import com.pelratix.yaya.yaya_flutter.plugins.AndroidNativeLocationPlugin
import com.pelratix.yaya.yaya_flutter.plugins.FlutterUiPlugin
import com.pelratix.yaya.yaya_flutter.plugins.HuaweiLocationPlugin
import io.flutter.embedding.android.FlutterFragmentActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterFragmentActivity() {
    
    /**
     * onCreate生命周期方法
     * 初始化状态栏设置
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Android requires every onCreate override to call super, and it must happen before the
        // bar setup below.
        super.onCreate(savedInstanceState)
        
        // 配置沉浸式状态栏
        setupImmersionBar()
    }
    
    /**
     * 配置ImmersionBar沉浸式状态栏
     */
    private fun setupImmersionBar() {
        ImmersionBar.with(this)
            .navigationBarEnable(false) // 不启用导航栏
            .init()
        
        Log.d("MainActivity", "ImmersionBar沉浸式模式设置完成")
    }

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The superclass call runs the default engine setup, including the generated plugin
        // registration, before the custom plugins below are added.
        super.configureFlutterEngine(flutterEngine)

        // 注册Flutter UI插件
        flutterEngine.plugins.add(FlutterUiPlugin())

        // Both location plugins are attached to the same engine side by side.
        flutterEngine.plugins.add(HuaweiLocationPlugin())
        flutterEngine.plugins.add(AndroidNativeLocationPlugin())
    }
}
