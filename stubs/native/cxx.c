/* Stand-in for libc++_shared, the C++ runtime that the engine's libraries
 * link against (not in this repository). It only has to load. */
int standin_cxx_shared;
