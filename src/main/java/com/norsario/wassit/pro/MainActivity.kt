package com.norsario.wassit.pro

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import unnamed.EngineBootstrap
import unnamed.MethodResult
import unnamed.NativeCallHandler
import unnamed.ViewsController

/**
 * Starts the engine and answers its UI side's method calls: "app/native" serves open, installed
 * and share; "app/automation" serves run and logout.
 */
class MainActivity : Activity() {

    // The answer owed to a "run" call until AutomationActivity returns.
    @JvmField
    var pendingResult: MethodResult? = null

    lateinit var engine: EngineBootstrap

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        engine = EngineBootstrap(this, null, ViewsController(), false, false)
        engine.dartExecutor.setMethodCallHandler("app/native", NativeCallHandler(this, 0))
        engine.dartExecutor.setMethodCallHandler("app/automation", NativeCallHandler(this, 1))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == 7001) {
            val result = pendingResult
            pendingResult = null
            result?.success(data?.getStringExtra("result"))
        }
    }
}
