/*
 * Runs the first action whose fragment occurs in a string, used as
 * of(subject).when(...).when(...).orElse(...). A matching when runs its action and returns DONE,
 * which ignores every later call. For example, of("abc").when("x", a).when("b", b).orElse(c) runs
 * only b.
 */
package ru.elsatra.PMCore.Devices.Readers.Welbera.generic_SDK;

public class SwitchSubstring
{
    /**
     * Sentinel returned after a match; its overrides do nothing.
     */
    private static final SwitchSubstring DONE = new SwitchSubstring(null)
    {
        @Override
        public void orElse(Runnable defaultFunctionality)
        {

        }

        @Override
        public SwitchSubstring when(String fragment, Runnable functionality)
        {
            return this;
        }
    };
    private final String subject;

    private SwitchSubstring(String subject)
    {
        this.subject = subject;
    }

    public SwitchSubstring when(String fragment, Runnable functionality)
    {
        if (subject.contains(fragment))
        {
            functionality.run();
            return DONE;
        }
        else
        {
            return this;
        }
    }

    public void orElse(Runnable defaultFunctionality)
    {
        defaultFunctionality.run();
    }

    public static SwitchSubstring of(String subject)
    {
        return new SwitchSubstring(subject);
    }
}
