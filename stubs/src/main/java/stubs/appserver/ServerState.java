/*
 * Part of the application-server stand-in: what its sessions know, in memory for the server's
 * life, seeded from the text file seed.txt beside this class. Every session type works on it,
 * one call at a time (ApplicationServer). Errors a user can cause are LocalizedExceptions with a
 * plain message.
 */
package stubs.appserver;

import com.valvalia.kpi.mapping.ejb.KPICacheAccessor;
import com.watchmark.common.exception.LocalizedException;
import com.watchmark.prospect.enterprise.api.WmAgentActivityLog;
import com.watchmark.prospect.enterprise.api.WmCurrentAgentActivity;
import com.watchmark.prospect.enterprise.api.WmDataSourceValue;
import com.watchmark.prospect.enterprise.api.WmPastAgentActivity;
import com.watchmark.prospect.enterprise.api.WmSystemDataSource;
import com.watchmark.prospect.enterprise.api.client.WmAgentActivitySession;
import com.watchmark.prospect.enterprise.api.client.WmDataSourceSession;
import com.watchmark.prospect.enterprise.api.client.WmHolidaySession;
import com.watchmark.prospect.enterprise.api.client.WmLdapApiSession;
import com.watchmark.prospect.enterprise.api.ldap.WmGroup;
import com.watchmark.prospect.enterprise.api.ldap.WmInetUser;
import com.watchmark.prospect.enterprise.api.ldap.WmRole;
import com.watchmark.prospect.enterprise.api.ldap.WmServer;
import com.watchmark.prospect.enterprise.api.ldap.WmUser;
import com.watchmark.prospect.enterprise.api.ldap.WmUserData;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds every session's data in memory: load() builds one instance from the lines of seed.txt,
 * each split on "|" with its first field naming the kind of record, and ApplicationServer hands
 * this one instance to all sessions, one call at a time. Lookups by name or id throw a
 * LocalizedException for anything not there. Batch calls on holidays and activity ids check every
 * item before changing any, so a bad id leaves the rest unchanged. An activity run has no agent
 * behind it: it completes at once, ends one second after it starts, and covers one hour of data,
 * with two INFO log lines filed under "activityId/run".
 */
class ServerState implements WmDataSourceSession, WmHolidaySession, WmAgentActivitySession,
    WmLdapApiSession, KPICacheAccessor
{
    private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");
    private static final long HOUR = 3600 * 1000L;

    private final Map<String, WmDataSourceValue> dataSources = new LinkedHashMap<String, WmDataSourceValue>();
    private final Set<String> holidays = new TreeSet<String>();
    private final Map<Integer, WmCurrentAgentActivity> activities = new TreeMap<Integer, WmCurrentAgentActivity>();
    private final List<WmPastAgentActivity> pastActivities = new ArrayList<WmPastAgentActivity>();
    private final Map<String, List<WmAgentActivityLog>> logs = new HashMap<String, List<WmAgentActivityLog>>();
    private final Map<String, WmRole> roles = new LinkedHashMap<String, WmRole>();
    private final Map<String, WmInetUser> inetUsers = new LinkedHashMap<String, WmInetUser>();
    private final Set<String> users = new LinkedHashSet<String>();
    /** server name -> user id -> role names, the group first */
    private final Map<String, Map<String, List<String>>> servers = new LinkedHashMap<String, Map<String, List<String>>>();
    /** data source -> KPI name -> formula */
    private final Map<String, Map<String, String>> kpis = new HashMap<String, Map<String, String>>();
    private final Map<String, Set<String>> counters = new HashMap<String, Set<String>>();
    private final Map<String, Set<String>> loadmaps = new HashMap<String, Set<String>>();
    /** data source -> UDC name -> formula */
    private final Map<String, Map<String, String>> udcs = new HashMap<String, Map<String, String>>();
    private final Map<String, String> udcOwners = new HashMap<String, String>();

    static ServerState load() throws IOException
    {
        ServerState state = new ServerState();
        BufferedReader in = new BufferedReader(new InputStreamReader(
            ServerState.class.getResourceAsStream("seed.txt"), "UTF-8"));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.trim().length() > 0 && !line.startsWith("#"))
                state.seed(line.split("\\|"));
        }
        in.close();
        return state;
    }

    private void seed(String[] f)
    {
        String kind = f[0];
        if (kind.equals("datasource"))
        {
            WmDataSourceValue ds = new WmDataSourceValue();
            ds.setName(f[1]);
            ds.setHostName(f[2]);
            ds.setActive(Boolean.parseBoolean(f[3]));
            ds.setEnterpriseServer(Boolean.parseBoolean(f[4]));
            ds.setLocal(Boolean.parseBoolean(f[5]));
            ds.setJDBCUrl(f[6]);
            dataSources.put(f[1], ds);
        }
        else if (kind.equals("server"))
            servers.put(f[1], new LinkedHashMap<String, List<String>>());
        else if (kind.equals("role"))
            roles.put(f[1], new WmRole(f[1], f[2]));
        else if (kind.equals("user"))
        {
            WmInetUser user = new WmInetUser(f[1]);
            user.setFirstName(f[2]);
            user.setLastName(f[3]);
            user.setEmailAddress(f[4]);
            inetUsers.put(f[1], user);
            users.add(f[1]);
        }
        else if (kind.equals("activity"))
        {
            // id|agent type|data source|entity|label|retries: seeded as a completed first run
            WmCurrentAgentActivity a = new WmCurrentAgentActivity();
            a.setActivityId(Integer.parseInt(f[1]));
            a.setAgentType(f[2]);
            a.setDataSource(f[3]);
            a.setEntity(f[4]);
            a.setMonitorLabel(f[5]);
            a.setRetry(Integer.parseInt(f[6]));
            long hour = System.currentTimeMillis() / HOUR * HOUR;
            a.setDataStart(new Date(hour - 3 * HOUR));
            a.setActiveTime(new Date(hour - 2 * HOUR));
            activities.put(Integer.valueOf(a.getActivityId()), a);
            complete(a, new Date(hour - HOUR));
        }
        else if (kind.equals("kpi"))
            map(kpis, f[1]).put(f[2], f[3]);
        else if (kind.equals("counter"))
            set(counters, f[1]).add(f[2]);
        else if (kind.equals("loadmap"))
            set(loadmaps, f[1]).add(f[2]);
        else if (kind.equals("udc"))
        {
            map(udcs, f[1]).put(f[2], f[3]);
            udcOwners.put(f[1] + "/" + f[2], f[4]);
        }
    }

    private static Map<String, String> map(Map<String, Map<String, String>> m, String key)
    {
        if (!m.containsKey(key))
            m.put(key, new LinkedHashMap<String, String>());
        return m.get(key);
    }

    private static Set<String> set(Map<String, Set<String>> m, String key)
    {
        if (!m.containsKey(key))
            m.put(key, new TreeSet<String>());
        return m.get(key);
    }

    public void remove()
    {
    }

    // ---- data sources and system initialisation ----

    public WmDataSourceValue[] getAllDataSources()
    {
        return dataSources.values().toArray(new WmDataSourceValue[0]);
    }

    public void updateDataSourceLocal(WmDataSourceValue dataSource) throws LocalizedException
    {
        dataSource(dataSource.getName());
        dataSources.put(dataSource.getName(), dataSource);
    }

    private WmDataSourceValue dataSource(String name) throws LocalizedException
    {
        WmDataSourceValue ds = dataSources.get(name);
        if (ds == null)
            throw new LocalizedException("Unknown data source: " + name);
        return ds;
    }

    /**
     * The host becomes an active, local, enterprise data source and a server, and the given user
     * gets the given role and group on it.
     */
    public void initializeSystem(WmSystemDataSource system) throws LocalizedException
    {
        WmDataSourceValue ds = new WmDataSourceValue();
        ds.setName(system.getName());
        ds.setHostName(system.getHostName());
        ds.setActive(true);
        ds.setEnterpriseServer(true);
        ds.setLocal(true);
        ds.setJDBCUrl("jdbc:oracle:thin:@" + system.getHostName() + ":1521:vtdb");
        dataSources.put(ds.getName(), ds);
        if (!servers.containsKey(system.getHostName()))
            servers.put(system.getHostName(), new LinkedHashMap<String, List<String>>());
        if (inetUsers.containsKey(system.getInetUserId()))
        {
            WmServer server = new WmServer(system.getHostName());
            WmUser user = new WmUser(system.getInetUserId());
            createServerUserAssociation(server, user, role(system.getRoleName()), new WmGroup(system.getDefaultGroup()));
        }
    }

    // ---- holidays ----

    public String[] getHolidays()
    {
        return holidays.toArray(new String[0]);
    }

    public void addHolidays(String[] dates)
    {
        for (int i = 0; i < dates.length; i++)
            holidays.add(dates[i]);
    }

    public void removeHolidays(String[] dates) throws LocalizedException
    {
        for (int i = 0; i < dates.length; i++)
        {
            if (!holidays.contains(dates[i]))
                throw new LocalizedException("Not a holiday: " + dates[i]);
        }
        for (int i = 0; i < dates.length; i++)
            holidays.remove(dates[i]);
    }

    // ---- agent activities ----

    public WmCurrentAgentActivity[] getCurrentAgentActivities()
    {
        return activities.values().toArray(new WmCurrentAgentActivity[0]);
    }

    public WmPastAgentActivity[] getPastAgentActivities()
    {
        return pastActivities.toArray(new WmPastAgentActivity[0]);
    }

    public WmAgentActivityLog[] getAgentActivityLog(int activityId, int run) throws LocalizedException
    {
        activity(activityId);
        List<WmAgentActivityLog> entries = logs.get(activityId + "/" + run);
        return entries == null ? new WmAgentActivityLog[0] : entries.toArray(new WmAgentActivityLog[0]);
    }

    private WmCurrentAgentActivity activity(int id) throws LocalizedException
    {
        WmCurrentAgentActivity a = activities.get(Integer.valueOf(id));
        if (a == null)
            throw new LocalizedException("Unknown activity id: " + id);
        return a;
    }

    /**
     * Each activity's current run becomes a past one, and a new run takes the next data period;
     * the stand-in has no agent to wait for, so the run completes at once.
     */
    public void runAgentActivities(int[] ids) throws LocalizedException
    {
        for (int i = 0; i < ids.length; i++)
        {
            if (activity(ids[i]).getState().equals("Disabled"))
                throw new LocalizedException("Activity " + ids[i] + " is disabled");
        }
        for (int i = 0; i < ids.length; i++)
        {
            WmCurrentAgentActivity a = activity(ids[i]);
            Date now = new Date();
            pastActivities.add(new WmPastAgentActivity(a, a.getEndTime(), "Replaced by run " + (a.getCurrentRun() + 1)));
            a.setDataStart(a.getDataEnd());
            a.setActiveTime(now);
            complete(a, now);
        }
    }

    private void complete(WmCurrentAgentActivity a, Date start)
    {
        int run = a.getCurrentRun() + 1;
        a.setCurrentRun(run);
        a.setCurrentAttempt(1);
        a.setCancel(false);
        a.setStartTime(start);
        a.setEndTime(new Date(start.getTime() + 1000));
        a.setDataEnd(new Date(a.getDataStart().getTime() + HOUR));
        a.setState("Completed");
        log(a, "INFO", "Run " + run + " started for data from " + a.getDataStart());
        log(a, "INFO", "Run " + run + " completed");
    }

    private void log(WmCurrentAgentActivity a, String type, String text)
    {
        String key = a.getActivityId() + "/" + a.getCurrentRun();
        if (!logs.containsKey(key))
            logs.put(key, new ArrayList<WmAgentActivityLog>());
        List<WmAgentActivityLog> entries = logs.get(key);
        entries.add(new WmAgentActivityLog(a.getActivityId(), a.getCurrentRun(), new Date(), entries.size() + 1,
            a.getCurrentAttempt(), type, text));
    }

    public void cancelAgentActivities(int[] ids) throws LocalizedException
    {
        setState(ids, "Cancelled");
    }

    public void enableAgentActivities(int[] ids) throws LocalizedException
    {
        setState(ids, "Enabled");
    }

    public void disableAgentActivities(int[] ids) throws LocalizedException
    {
        setState(ids, "Disabled");
    }

    private void setState(int[] ids, String state) throws LocalizedException
    {
        for (int i = 0; i < ids.length; i++)
            activity(ids[i]);
        for (int i = 0; i < ids.length; i++)
        {
            WmCurrentAgentActivity a = activity(ids[i]);
            a.setState(state);
            a.setCancel(state.equals("Cancelled"));
            log(a, "INFO", "Activity " + state.toLowerCase());
        }
    }

    // ---- users, roles and servers ----

    public WmUser[] getUsers()
    {
        List<WmUser> list = new ArrayList<WmUser>();
        for (String id : users)
        {
            WmUser user = new WmUser(id);
            user.setInetUser(inetUsers.get(id));
            list.add(user);
        }
        return list.toArray(new WmUser[0]);
    }

    public WmRole[] getRoles()
    {
        return roles.values().toArray(new WmRole[0]);
    }

    private WmRole role(String name) throws LocalizedException
    {
        WmRole role = roles.get(name);
        if (role == null)
            throw new LocalizedException("Unknown role: " + name);
        return role;
    }

    public WmServer[] getServers()
    {
        List<WmServer> list = new ArrayList<WmServer>();
        for (String name : servers.keySet())
            list.add(new WmServer(name));
        return list.toArray(new WmServer[0]);
    }

    private Map<String, List<String>> server(WmServer server) throws LocalizedException
    {
        Map<String, List<String>> members = servers.get(server.getServerName());
        if (members == null)
            throw new LocalizedException("Unknown server: " + server.getServerName());
        return members;
    }

    public void addInetUser(WmInetUser user) throws LocalizedException
    {
        if (inetUsers.containsKey(user.getUserId()))
            throw new LocalizedException("User already exists: " + user.getUserId());
        inetUsers.put(user.getUserId(), user);
    }

    /** The user of an inet user. */
    public void addUser(WmUser user) throws LocalizedException
    {
        inetUser(user.getUserId());
        if (!users.add(user.getUserId()))
            throw new LocalizedException("User already exists: " + user.getUserId());
    }

    private WmInetUser inetUser(String id) throws LocalizedException
    {
        WmInetUser user = inetUsers.get(id);
        if (user == null)
            throw new LocalizedException("Unknown user: " + id);
        return user;
    }

    public void deleteUser(WmUser user) throws LocalizedException
    {
        if (!users.remove(user.getUserId()))
            throw new LocalizedException("Unknown user: " + user.getUserId());
    }

    public void deleteInetUser(WmInetUser user) throws LocalizedException
    {
        inetUser(user.getUserId());
        inetUsers.remove(user.getUserId());
    }

    /** The stand-in keeps no database users, so there is nothing to drop. */
    public void deleteDBUser(WmUser user, boolean force)
    {
    }

    public void modifyInetUser(WmInetUser user) throws LocalizedException
    {
        inetUser(user.getUserId());
        inetUsers.put(user.getUserId(), user);
    }

    public WmUser getUserForInetUser(WmInetUser inetUser)
    {
        if (!users.contains(inetUser.getUserId()))
            return null;
        WmUser user = new WmUser(inetUser.getUserId());
        user.setInetUser(inetUsers.get(inetUser.getUserId()));
        return user;
    }

    public void createServerUserAssociation(WmServer server, WmUser user, WmRole role, WmGroup group)
        throws LocalizedException
    {
        Map<String, List<String>> members = server(server);
        inetUser(user.getUserId());
        List<String> list = new ArrayList<String>();
        list.add(group.getGroupName());
        list.add(role(role.getRoleName()).getRoleName());
        members.put(user.getUserId(), list);
    }

    public void deleteServerUserAssociation(WmServer server, WmUser user) throws LocalizedException
    {
        if (server(server).remove(user.getUserId()) == null)
            throw new LocalizedException(user.getUserId() + " is not a user of " + server.getServerName());
    }

    public void assignRole(WmUser user, WmServer server, WmRole role) throws LocalizedException
    {
        List<String> list = server(server).get(user.getUserId());
        if (list == null)
            throw new LocalizedException(user.getUserId() + " is not a user of " + server.getServerName());
        String name = role(role.getRoleName()).getRoleName();
        if (!list.contains(name))
            list.add(name);
    }

    public WmUserData getUserDataByServer(WmUser user, WmServer server) throws LocalizedException
    {
        return server(server).containsKey(user.getUserId()) ? new WmUserData(user.getUserId()) : null;
    }

    public WmRole[] getRolesByServerAndUser(WmServer server, WmUser user) throws LocalizedException
    {
        List<WmRole> list = new ArrayList<WmRole>();
        List<String> names = server(server).get(user.getUserId());
        if (names != null)
        {
            for (String name : names.subList(1, names.size()))
                list.add(roles.get(name));
        }
        return list.toArray(new WmRole[0]);
    }

    // ---- KPI cache ----

    /** The names a formula uses that are neither counters nor UDCs of the data source. */
    private List<String> unknownNames(String dsName, String formula)
    {
        List<String> unknown = new ArrayList<String>();
        Matcher m = NAME.matcher(formula);
        while (m.find())
        {
            if (!set(counters, dsName).contains(m.group()) && !map(udcs, dsName).containsKey(m.group()))
                unknown.add(m.group());
        }
        return unknown;
    }

    public HashMap sync(String dsName) throws LocalizedException
    {
        dataSource(dsName);
        HashMap<String, String> invalid = new HashMap<String, String>();
        for (Map.Entry<String, String> kpi : map(kpis, dsName).entrySet())
        {
            List<String> unknown = unknownNames(dsName, kpi.getValue());
            if (!unknown.isEmpty())
                invalid.put(kpi.getKey(), "unknown counter " + String.join(", ", unknown));
        }
        return invalid;
    }

    /** Writes one "name=formula" line per UDC of the data source. */
    public int dumpUDC(String fileName, String dsName) throws LocalizedException
    {
        dataSource(dsName);
        try
        {
            PrintWriter out = new PrintWriter(new FileWriter(fileName));
            for (Map.Entry<String, String> udc : map(udcs, dsName).entrySet())
                out.println(udc.getKey() + "=" + udc.getValue());
            out.close();
        }
        catch (IOException e)
        {
            throw new LocalizedException("Cannot write " + fileName + ": " + e.getMessage());
        }
        return map(udcs, dsName).size();
    }

    /** Stores each well-formed "name=formula" line under the user; returns the lines refused. */
    public String[] loadUDC(String fileName, String user, String dsName) throws LocalizedException
    {
        dataSource(dsName);
        List<String> refused = new ArrayList<String>();
        try
        {
            BufferedReader in = new BufferedReader(new FileReader(fileName));
            String line;
            while ((line = in.readLine()) != null)
            {
                if (line.trim().length() == 0)
                    continue;
                int eq = line.indexOf('=');
                String name = eq < 0 ? "" : line.substring(0, eq).trim();
                String formula = eq < 0 ? "" : line.substring(eq + 1).trim();
                if (!NAME.matcher(name).matches() || formula.length() == 0 || !unknownNames(dsName, formula).isEmpty())
                    refused.add(line);
                else
                {
                    map(udcs, dsName).put(name, formula);
                    udcOwners.put(dsName + "/" + name, user);
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            throw new LocalizedException("Cannot read " + fileName + ": " + e.getMessage());
        }
        return refused.toArray(new String[0]);
    }

    public String[] validateLoadmap(String dsName) throws LocalizedException
    {
        dataSource(dsName);
        Set<String> missing = new TreeSet<String>(set(counters, dsName));
        missing.removeAll(set(loadmaps, dsName));
        return missing.toArray(new String[0]);
    }
}
