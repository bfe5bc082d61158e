/*
 * Empty subclass of CmdObserver that adds no members.
 */
package com.lanvezo.Epg;

import com.lanvezo.Utilities.Task.CmdObserver;

public class EpgBase extends CmdObserver {
}
