// Stand-in for the engine API: a piece of code run later.
package com.fs.starfarer.api;

public interface Script {
    void run();
}
