// Stand-in for the Bukkit API's org.bukkit.command.Command (see README).
package org.bukkit.command;

public abstract class Command {
}
