/*
 * Serializable holder of directory, engine host and port settings.
 */
package com.pelrivo.lib;

import java.io.Serializable;

public class ServletEnv implements Serializable
{
    String tmpdir;
    String tiddir;
    String logdir;
    String configdir;
    String enginehost;
    String engineport;
}
