package plugin;

/** The test plug-in's Service declared in its own process. */
public class RemoteService extends DemoService {
}
