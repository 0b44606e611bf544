/*
 * Part of the WeDesign server stand-in (see WeDesignServer): the ads' git
 * repositories, served over SSH (Apache MINA sshd) with JGit's UploadPack and
 * ReceivePack, to the public keys that save_git_ssh_key handed in.
 */
package com.wedesign.stub;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PublicKey;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.sshd.common.config.keys.AuthorizedKeyEntry;
import org.apache.sshd.common.config.keys.KeyUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.config.keys.PublicKeyEntryResolver;
import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.ObjectReader;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.transport.ReceivePack;
import org.eclipse.jgit.transport.UploadPack;
import org.eclipse.jgit.treewalk.TreeWalk;

public class AdRepositories {

    private final File repoDir;
    private final Map<String, Repository> repos = new ConcurrentHashMap<>();
    private final List<PublicKey> authorizedKeys = new CopyOnWriteArrayList<>();
    private final SshServer sshd;

    public AdRepositories(File workDir, String host, int sshPort) {
        this.repoDir = new File(workDir, "repos");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost(host);
        sshd.setPort(sshPort);
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(workDir, "hostkey.ser").toPath()));
        sshd.setPublickeyAuthenticator((userName, key, session) -> {
            for (PublicKey authorized : authorizedKeys) {
                if (KeyUtils.compareKeys(authorized, key)) {
                    return true;
                }
            }
            return false;
        });
        sshd.setCommandFactory((channel, command) -> new GitCommand(command));
    }

    public void start() throws IOException {
        sshd.start();
    }

    public void stop() throws IOException {
        sshd.stop(true);
        for (Repository repo : repos.values()) {
            repo.close();
        }
    }

    public int getPort() {
        return sshd.getPort();
    }

    /** The line for ~/.ssh/known_hosts that names this server's host key. */
    public String getKnownHostsLine() throws Exception {
        KeyPair hostKey = sshd.getKeyPairProvider().loadKeys(null).iterator().next();
        return "[" + sshd.getHost() + "]:" + getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic());
    }

    /** Accepts an OpenSSH public key line ("ssh-rsa AAAA... comment") for git over SSH. */
    public void authorizeKey(String keyLine) throws Exception {
        PublicKey key = AuthorizedKeyEntry.parseAuthorizedKeyEntry(keyLine.trim())
                .resolvePublicKey(null, PublicKeyEntryResolver.IGNORING);
        if (key != null) {
            authorizedKeys.add(key);
        }
    }

    public String getServerPath(String orderId) {
        return "/ads/" + orderId + ".git";
    }

    /** Creates the ad's bare repository with its first files. */
    public void create(String orderId, Map<String, byte[]> files, Date when) throws Exception {
        File dir = new File(repoDir, orderId + ".git");
        Repository repo = new FileRepositoryBuilder().setGitDir(dir).setBare().build();
        if (!dir.exists()) {
            repo.create(true);
        }
        repos.put(orderId, repo);
        if (repo.resolve(Constants.HEAD) == null) {
            commit(orderId, files, "Ad created", when);
        }
    }

    public Repository get(String orderId) {
        return repos.get(orderId);
    }

    /** Commits files (added or replaced) onto master of the ad's repository. */
    public synchronized void commit(String orderId, Map<String, byte[]> files, String message, Date when) throws Exception {
        Repository repo = repos.get(orderId);
        ObjectId head = repo.resolve(Constants.HEAD);
        try (ObjectInserter inserter = repo.newObjectInserter(); ObjectReader reader = repo.newObjectReader()) {
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            if (head != null) {
                try (RevWalk walk = new RevWalk(reader); TreeWalk tree = new TreeWalk(reader)) {
                    tree.addTree(walk.parseCommit(head).getTree());
                    tree.setRecursive(true);
                    while (tree.next()) {
                        if (!files.containsKey(tree.getPathString())) {
                            DirCacheEntry entry = new DirCacheEntry(tree.getPathString());
                            entry.setFileMode(tree.getFileMode(0));
                            entry.setObjectId(tree.getObjectId(0));
                            builder.add(entry);
                        }
                    }
                }
            }
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                DirCacheEntry entry = new DirCacheEntry(file.getKey());
                entry.setFileMode(FileMode.REGULAR_FILE);
                entry.setObjectId(inserter.insert(Constants.OBJ_BLOB, file.getValue()));
                builder.add(entry);
            }
            builder.finish();
            PersonIdent ident = new PersonIdent("WeDesign", "wedesign@localhost", when, TimeZone.getTimeZone("GMT"));
            CommitBuilder commit = new CommitBuilder();
            commit.setTreeId(index.writeTree(inserter));
            if (head != null) {
                commit.setParentId(head);
            }
            commit.setAuthor(ident);
            commit.setCommitter(ident);
            commit.setMessage(message);
            ObjectId commitId = inserter.insert(commit);
            inserter.flush();
            RefUpdate update = repo.updateRef("refs/heads/master");
            update.setNewObjectId(commitId);
            update.forceUpdate();
        }
    }

    /** The paths of the files on master. */
    public List<String> listFiles(String orderId) throws Exception {
        List<String> paths = new java.util.ArrayList<>();
        Repository repo = repos.get(orderId);
        ObjectId head = repo.resolve(Constants.HEAD);
        if (head == null) {
            return paths;
        }
        try (RevWalk walk = new RevWalk(repo); TreeWalk tree = new TreeWalk(repo)) {
            tree.addTree(walk.parseCommit(head).getTree());
            tree.setRecursive(true);
            while (tree.next()) {
                paths.add(tree.getPathString());
            }
        }
        return paths;
    }

    /** The files of master with the time of the last commit that changed each. */
    public Map<String, Date> getFileTimes(String orderId) throws Exception {
        Map<String, Date> times = new LinkedHashMap<>();
        Repository repo = repos.get(orderId);
        for (String path : listFiles(orderId)) {
            for (RevCommit c : Git.wrap(repo).log().addPath(path).setMaxCount(1).call()) {
                times.put(path, c.getCommitterIdent().getWhen());
            }
        }
        return times;
    }

    /** The content of a file on master, or null. */
    public byte[] read(String orderId, String path) throws Exception {
        Repository repo = repos.get(orderId);
        ObjectId head = repo.resolve(Constants.HEAD);
        try (RevWalk walk = new RevWalk(repo)) {
            TreeWalk tree = TreeWalk.forPath(repo, path, walk.parseCommit(head).getTree());
            return tree == null ? null : repo.open(tree.getObjectId(0)).getBytes();
        }
    }

    /** Runs git-upload-pack or git-receive-pack on an ad repository for an SSH channel. */
    private class GitCommand implements Command, Runnable {
        private final String command;
        private InputStream in;
        private OutputStream out;
        private OutputStream err;
        private ExitCallback callback;

        GitCommand(String command) {
            this.command = command;
        }

        @Override
        public void setInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public void setOutputStream(OutputStream out) {
            this.out = out;
        }

        @Override
        public void setErrorStream(OutputStream err) {
            this.err = err;
        }

        @Override
        public void setExitCallback(ExitCallback callback) {
            this.callback = callback;
        }

        @Override
        public void start(ChannelSession channel, Environment env) {
            new Thread(this, "git-ssh").start();
        }

        @Override
        public void destroy(ChannelSession channel) {
        }

        @Override
        public void run() {
            try {
                String[] parts = command.split(" ", 2);
                String path = parts.length > 1 ? parts[1].replace("'", "").replace("\"", "").trim() : "";
                String name = new File(path).getName();
                Repository repo = repos.get(name.endsWith(".git") ? name.substring(0, name.length() - 4) : name);
                if (repo == null) {
                    refuse("Unknown repository " + path);
                    return;
                }
                if (parts[0].equals("git-upload-pack")) {
                    new UploadPack(repo).upload(in, out, err);
                } else if (parts[0].equals("git-receive-pack")) {
                    new ReceivePack(repo).receive(in, out, err);
                } else {
                    refuse("Unknown command " + parts[0]);
                    return;
                }
                out.flush();
                callback.onExit(0);
            } catch (Exception ex) {
                callback.onExit(1, String.valueOf(ex.getMessage()));
            }
        }

        private void refuse(String message) throws IOException {
            err.write((message + "\n").getBytes(java.nio.charset.StandardCharsets.UTF_8));
            err.flush();
            callback.onExit(1);
        }
    }
}
