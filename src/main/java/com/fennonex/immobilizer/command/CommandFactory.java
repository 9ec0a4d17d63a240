/*
 * Gives the fixed list of control items shown on the controls page, each pairing a position
 * number, a drawable and a label; a new list is built on every call, so callers may change it
 * freely.
 */
package com.fennonex.immobilizer.command;

import com.fennonex.immobilizer.R;
import com.fennonex.immobilizer.entity.TriggerEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the control items of the small controls page. The code of each item is the drawable id
 * that ControlView shows; the content is its English label.
 */
public class CommandFactory {

    /**
     * The six items in the order the control page reads them: arm, disarm, trunk release, status
     * query, silent arm, silent disarm.
     */
    public List<TriggerEvent> getCommands() {
        // The first argument runs from 0 to 5 and matches each item's index in the returned list.
        List<TriggerEvent> commands = new ArrayList<TriggerEvent>();
        commands.add(new TriggerEvent(0, R.drawable.s_image_arm, "Arm"));
        commands.add(new TriggerEvent(1, R.drawable.s_image_disarm, "Disarm"));
        commands.add(new TriggerEvent(2, R.drawable.s_image_trunk, "Trunk Release"));
        commands.add(new TriggerEvent(3, R.drawable.s_image_status_query, "Status Query"));
        commands.add(new TriggerEvent(4, R.drawable.s_image_slient_arm, "Silent Arm"));
        commands.add(new TriggerEvent(5, R.drawable.s_image_slient_disarm, "Silent Disarm"));
        return commands;
    }
}
