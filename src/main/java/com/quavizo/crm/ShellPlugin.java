package com.quavizo.crm;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The shell's own plugin, registered by MainActivity. The page calls no method of it. */
@CapacitorPlugin
public class ShellPlugin extends Plugin {
}
