/*
 * Builds and queries in-memory trees of site columns (栏目) loaded from the typestruct table, one
 * NodeTree per site. Each Tree_Node is linked in two ways: through parent, firstchild and brother
 * as the column hierarchy, and through leftNode and rightNode as a binary search tree keyed by
 * nodeid that every id lookup uses. buildTree and buildAllTree read rows ordered by parent and
 * display order and pass them to constructTrees. That method chains siblings, holds back rows
 * whose parent is not yet placed, and inserts each placed node into the search tree. addTreeNode
 * and refreshNode later patch single nodes in the tree that TaskProcessor.findNodeTree returns for
 * a site.
 */
package com.galvovex.enp.dataportal.cache;

import com.galvovex.enp.dataportal.Node;
import com.galvovex.enp.dataportal.scan.TaskProcessor;
import com.galvovex.enp.dataportal.util.DBUtil;
import com.galvovex.enp.dataportal.util.DataUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <br>功能：建立一棵栏目树供查询使用
 * <br>用途：提供栏目树的建立，以及查询操作
 * <br>类名：NodeTree
 */
/**
 * 栏目树
 */
public class NodeTree 
{
	/**
	 * 日志记录
	 */
	private static Log log = LogFactory.getLog(NodeTree.class);

   /**
    * 树的根顶点
    */
   private Tree_Node   root;
   /**
    * 栏目树的站点ID
    */
   private int				siteid = 0;

  
  // 装载所有站点栏目树的SQL语句	
   
    
    private static String  SQL_GETALLNODETREE  = "select a.*,NVL(b.icount,0) AS icount from typestruct a,(select count(1) as icount,mnodeid from rssinfo group by mnodeid) b where nodeid >-1 and nodeid < 100000000 and issuedate <=sysdate and ( deletetime <= TO_DATE('2005-01-01', 'YYYY-MM-DD') or deletetime > sysdate) AND mnodeid (+)= a.nodeid  order by  siteid, parentid, displayorder";

  
	/**
	 *  装载指定站点栏目树的SQL语句
	 */
    private static String  SQL_GETONENODETREE  =  "select a.*,NVL(b.icount,0) AS icount from typestruct a,(select count(1) as icount,mnodeid from rssinfo group by mnodeid) b  where siteid = ? and nodeid >-1 and nodeid < 100000000 and issuedate <=sysdate and ( deletetime <= TO_DATE('2005-01-01', 'YYYY-MM-DD')  or  deletetime > sysdate) AND mnodeid (+)= a.nodeid  order by  parentid, displayorder";
    
    /**
	 * 从节点类型表中查询当前节点
	 */
    private static String  SQL_GETONENODE =   "select a.*,NVL(b.icount,0) AS icount from typestruct a,(select count(1) as icount,mnodeid from rssinfo group by mnodeid) b  where   nodeid >-1 and nodeid < 100000000 and issuedate <=sysdate and ( deletetime <= TO_DATE('2005-01-01', 'YYYY-MM-DD')  or  deletetime > sysdate) AND mnodeid (+)= a.nodeid and a.nodeid = ";
    
    /**
     * constructor - does nothing, makes a new root Tree_Node.
     * 构造函数。空的，只是创造全新的树根节点
     **/    
    public NodeTree()
    {
        // The fresh root's Node holds no column row; buildTree and getTreeArray set only its
        // siteid, and rows attach beneath it when their parentid equals its nodeid.
        root = new Tree_Node();
    }
    
    /**
     * 设置栏目树的SITEID
     * @param siteid int
     */
    public void setSiteid(int siteid)
    {
    	this.siteid = siteid;
    }
    
    /**
     * 获得栏目树的SITEID
     * @return int
     */
    public int getSiteid()
    {
    	return siteid;
    }
    
    /**
     * get the root of this tree
     **/
    public Tree_Node getRootNode(){
    	return root;
    }
    
    /**
     * 资源树的查询请调用findNode_BinSearch函数
     * 寻找指定栏目的对象
     * @param nID int栏目号
     * @return Node指定栏目的信息
     */
    public Node findNodeValue(int nID)
	{
        // Returns only the column data, or null when the id is not in this tree's search tree.
        Tree_Node node = findNode(nID);
		return (node != null) ? node.value : null;
	}
    
    
    
    /**
     * 资源树的查询请调用findNode_BinSearch函数
     * 寻找指定栏目的对象
     * @param nID int栏目号
     * @return Tree_Node指定节点树的根
     */
    public Tree_Node findNode(int nID)
    {
      // Goes through the search tree, so it finds only the root and nodes inserted with
      // addSearchTreeNode.
      return findNode_BinSearch(nID);
    }
    
    
    /**
     * 资源树的查询请调用findNode_BinSearch函数
     * 在树中查找指定栏目，找到返回结点。
     * @param head Tree_Node树的根
     * @param id   int栏目号
     * @return Tree_Node
     **/
    public Tree_Node findNode(Tree_Node head, int id) 
    {
        if(head == null)
            return(null);

        // Walks depth-first: head itself, then its whole firstchild subtree, then its brother
        // chain, so a call on a child also searches that child's later siblings. Each visited node
        // must have a non-null value.
        if(head.value.nodeid == id)
            return(head);

        Tree_Node temp = findNode(head.firstchild, id);

        if(temp == null)
            temp = findNode(head.brother, id);

        return(temp);
    }
    
    
    /**
     * 在树中查找指定栏目，找到返回结点。
     * @param id   int栏目号
     * @return Tree_Node
     **/
    public Tree_Node findNode_BinSearch(int id)
    {
    	// The search tree puts larger ids to the left: for root 5 and target 8 the loop moves to
    	// leftNode, for target 3 to rightNode. This must match addSearchTreeNode, which files
    	// equal ids to the right, so a duplicated id resolves to the node inserted first.
    	Tree_Node t = root;
    	
    	// The null value check stops the walk at a root whose value clearNode has wiped.
    	while (t != null && t.value != null)
    	{
    		if(id == t.value.nodeid)
    			return t;
    		else if(id > t.value.nodeid)
    			t = t.leftNode;
    		else
    			t = t.rightNode;
    	}
    	return null;
    }
    
    
    /**
     * 得到指定栏目的所有直接子栏目
     * @param nodeid int栏目号
     * @return List of Tree_Node
     */
    public List getChildren(int nodeid)
    {
    	Tree_Node key = findNode(nodeid);
    	
    	// An unknown id gives null, while a known column with no children gives an empty list.
    	if(key == null) 
    		return null;
    		
    	List value = new ArrayList();
    	getChildren(key, value);
    	
    	return value;
    }
    
    /**
     * 得到指定栏目的所有直接子栏目
     * @param head Tree_Node栏目
     * @param value List子栏目列表
     */
    public void getChildren(Tree_Node head, List value)
    {
        Tree_Node noop;

        // Only the firstchild and its brother chain are taken, in the order constructTrees linked
        // them, which follows displayorder within one parent.
        for(noop = head.firstchild; noop != null; noop = noop.brother)
        {
            value.add(noop);
        }
    }

    /**
     * 得到指定栏目的所有直接子栏目的栏目号
     * @param nodeid int栏目号
     * @return List of Integer
     */
    public List getChildrenids(int nodeid)
    {
    	Tree_Node key = findNode(nodeid);
    	
    	if(key == null) 
    		return null;
    		
    	List value = new ArrayList();
    	getChildrenids(key, value);
    	
    	return value;
    }

    /**
     * 得到指定栏目的所有直接子栏目的栏目号
     * @param head Tree_Node栏目
     * @param value List子栏目号列表
     */
    public void getChildrenids(Tree_Node head, List value)
    {
        Tree_Node noop;

        for(noop = head.firstchild; noop != null; noop = noop.brother)
        {
            // The list holds boxed Integer ids, not Tree_Node objects.
            value.add(new Integer(noop.getValue().nodeid));
        }
    }

    
    /**
     * 得到指定栏目的所有子栏目
     * @param nodeid int栏目号
     * @return List of Tree_Node
     */    
    public List getDescendants(int nodeid)
    {
    	Tree_Node key = findNode(nodeid);
    	
    	if(key == null) 
    		return null;
    		
    	List value = new ArrayList();
    	getDescendants(key, value);
    	
    	return value;
    }    
    
    
    /**
     * 得到指定栏目的所有子栏目
     * @param head Tree_Node
     * @param value List of Tree_Node
     */
    public void getDescendants(Tree_Node head, List value)
    {
    	if(head == null)
    		return;

    	Tree_Node noop;

        // Pre-order: each child is added before its own descendants, e.g. children A (with child
        // A1) and B give A, A1, B.
        for(noop = head.firstchild; noop != null; noop = noop.brother)
        {
        	value.add(noop);
        	getDescendants(noop, value);
        }
    }
    
    /**
	 * 返回树顶点路径节点号字符串，每个节点号之间用分号";"来分隔
	 * 字符串的格式为：   "a;b;c"
	 * 返回格式如下串(如果parent为Null,则返回原始节点串)：
     * nodeid
	 * parent.nodeid;nodeid
	 * parent.parent.nodeid;parent.nodeid;nodeid
	 * .....
	 * @param node Tree_Node
	 * @return String
	 */	
	public static String getNodePath(Tree_Node node)
	{
        try
        {
            String value = node.value.nodeid + "";
            // The walk stops below any ancestor whose nodeid is 0 or at the topmost node. Example:
            // 30 under 20 under 10 under a node with id 0 gives "10;20;30".
            while ((node.parent != null) && (node.parent.value.nodeid != 0))
            {
                value = node.parent.value.nodeid + ";" + value;
                node = node.parent;
            }
    		return (value);
        }
        catch(Exception e)
        {
        }
        // A null node or an ancestor with a null value throws an exception that is swallowed, and
        // the empty string is returned.
        return("");
	}
    

	
    /**
     * 建立可供指定站点查询使用的栏目树
     * @return boolean, 建立结果：true 成功，false 失败
     */
    public boolean buildTree()
    {
    	// clearNode also nulls value, so the root Node is recreated before any lookup; the old
    	// nodes are only unlinked from the root, not walked as emptyTree does.
    	root.clearNode();
    	root.value = new Node();
    	root.value.siteid = siteid;
    	
		Connection conn = null;
		
		try {
			conn = DBUtil.getConnection();
		} catch (Exception e) {}
		
		// A failure to get a connection is swallowed and reported as false before any query runs.
		if(conn == null) 
			return false;

		PreparedStatement stmt = null;
		ResultSet rs = null;

		try 
		{
			// The query keeps rows with nodeid strictly between -1 and 100000000, issued by now,
			// whose deletetime is at or before a fixed cutoff or still in the future. The outer
			// join adds icount, the number of rssinfo rows for that mnodeid, or 0 when there are
			// none. Ordering by parentid and displayorder lets constructTrees group siblings.
			stmt = conn.prepareStatement(SQL_GETONENODETREE);   // 装载数据库中数据
			// Only this tree's site is loaded, so constructTrees gets a one-element array holding
			// this tree.
			stmt.setInt(1, siteid);
			rs = stmt.executeQuery();
			constructTrees(new NodeTree[] {this}, rs);
		} 
		catch (SQLException ex) 
		{
			log.error("build栏目树错误", ex);
		} 
		catch (Exception e) 
		{
			log.error("build栏目树错误", e);
		} 
		finally
		{
			DBUtil.releaseConnection(conn, stmt, rs);
		}

		return true;   
    }

    /**
     * 清空栏目树
     */
	public void emptyTree()
	{
		if(root != null)
		{
			// releaseTreeNode nulls the root's own value along with its links, so a fresh Node is
			// put back; its siteid is not restored.
			root.releaseTreeNode();
			root.value = new Node();
		}
	}
    
    /**
     * 把指定顶点加入查找树中
     * @param node Tree_Node顶点
     */
    private void addSearchTreeNode(Tree_Node node)
    {
    	// Follows the same ordering as findNode_BinSearch: a larger id goes to leftNode, an equal
    	// or smaller one to rightNode, and the node hangs from the last node reached. Example:
    	// inserting 7 under root 5 whose leftNode is 9 goes left at 5, right at 9, and becomes 9's
    	// rightNode.
    	if((root == null) || (node == null))
    		return;
    	
    	Tree_Node t = root;
    	Tree_Node parent = null;
    	
    	while(t != null)
    	{
    		parent = t;
    		if(node.value.nodeid > t.value.nodeid)
    			t = t.leftNode;
    		else
    			t = t.rightNode;
    	}
    	
    	if(node.value.nodeid > parent.value.nodeid)
    		parent.leftNode = node;
    	else
    		parent.rightNode = node;
    }
    
    /**
     * 根据指定顶点获得它的栏目树
     * @param node Tree_Node顶点
     * @return NodeTree栏目树
     */  
    public static NodeTree constructTempTree(Tree_Node node)
    {
    	/**
    	 * 创建一棵新的临时树，往上找到根节点，并返回该树。
    	 */
    	Tree_Node root = null;
    	
    	// The new tree shares the original nodes: its root is the topmost ancestor, so lookups use
    	// that ancestor's leftNode and rightNode links.
    	while(node != null)
    	{
    		root = node;
    		node = node.parent;
    	}
    		
    	if(root == null)
    		return null;
    	
    	NodeTree tree = new NodeTree();
    	// The site id comes from the top node's Node, which buildTree and getTreeArray set on each
    	// root.
    	tree.siteid = root.value.siteid;
    	tree.root = root;
    	
    	return tree;
    }

    /**
     * 根据指定siteid查找指定站点的栏目树
     * @param trees NodeTree[]
     * @param siteid int
     * @return NodeTree，查找到的栏目树(如没有找到则为null)
     */
    public static NodeTree findTree(NodeTree[] trees, int siteid)
    {
        if (trees == null) {
            return null;
        }
        for (int i = 0; i < trees.length; i++)
        {
            // Returns the first tree with a matching site id; every element must be non-null.
            if (trees[i].siteid == siteid)
                return trees[i];
        }
        return null;
    }

    /**
     * 根据指定nodeid查找栏目节点
     * @param trees NodeTree[]
     * @param nodeid int
     * @return Tree_Node，查找到的栏目节点(如没有找到则为null)
     */
    public static Tree_Node searchNode(NodeTree[] trees, int nodeid)
    {
        if (trees == null || trees.length <= 0) {
            return null;
        }
        for (int i = 0; i < trees.length; i++)
        {
            // Trees are searched in array order and the first hit wins, so a nodeid present in two
            // sites resolves to the earlier tree.
            Tree_Node ret = trees[i].findNode(nodeid);
            if (ret != null)
                return ret;
        }
        return null;
    }

    /**
     * 建立所有站点的栏目树
     * @return NodeTree[]，所有栏目树的对象列表(如没有找到则为null)
     */
    public static NodeTree[] buildAllTree()
    {
		Connection conn = null;

		try {
			conn = DBUtil.getConnection();
		} catch (Exception e) {}

		if(conn == null)
			return null;

		// getTreeArray releases only its own statement and result set, leaving conn open for the
		// main query below; when it finds no sites, the connection is released here instead.
		NodeTree[] alltree = getTreeArray(conn);
		
		if(alltree == null)
		{
			DBUtil.releaseConnection(conn, null, null);
			return null;
		}
		
		Statement stmt = null;
		ResultSet rs = null;

		try 
		{
			stmt = conn.createStatement();   // 装载数据库中数据
			// Unlike the single-site query, this one also orders by siteid, so constructTrees
			// switches the current tree once per site block and skips rows of sites that have no
			// tree.
			rs = stmt.executeQuery(SQL_GETALLNODETREE);
			constructTrees(alltree, rs);
		} 
		catch (SQLException ex) 
		{
			log.error("build所有栏目树错误", ex);
		} 
		catch (Exception e) 
		{
			log.error("build所有栏目树错误", e);
		} 
		finally
		{
			DBUtil.releaseConnection(conn, stmt, rs);
		}

		// Query errors are only logged, so the array is returned with whatever nodes were placed.
		return alltree;
    }
    
    /**
     * 提供初始化树的数组，其中每个树的siteid值已给定
     * @param conn Connection
     * @return NodeTree[]
     */
    private static NodeTree[] getTreeArray(Connection conn)
    {
    	// Each distinct SITE_ID becomes one empty tree, in the order the rows arrive.
    	String strCmd = "select distinct SITE_ID from SITEINFO";
    	Statement stmt = null;
    	ResultSet rs = null;
    	// The array starts with room for 200 site ids and doubles when full.
    	int[] allsite = new int[200];
    	int count = 0;
    	
    	try
    	{
		stmt = conn.createStatement();
		rs = stmt.executeQuery(strCmd);
		while(rs.next())
		{
			if(count == allsite.length)
				allsite = java.util.Arrays.copyOf(allsite, count * 2);
			allsite[count] = rs.getInt(1);
			count++;
		}
	    }catch(SQLException ex){
			// Ids read before an SQLException are kept, and a tree is still built for each.
			log.error("查询站点列表错误", ex);
		}finally
		{
			DBUtil.releaseConnection(null, stmt, rs);
		}
		
		// No sites, or a failure before the first row, gives null rather than an empty array.
		if(count == 0)
			return null;
		
		NodeTree[] alltree = new NodeTree[count];
		
		for(int i = 0; i < count; i++)
		{
			alltree[i] = new NodeTree();
			alltree[i].siteid = allsite[i];
			// The root's Node carries the site id too, so constructTempTree can read it back from
			// the top node.
			alltree[i].root.value.siteid = allsite[i];
		}
		allsite = null;
		return alltree;
    }

    /**
     * 根据SQL语句rs建立栏目树。
     * @param trees NodeTree[]，树对象
     * @param rs ResultSet
     * @throws Exception
     */
    private static void constructTrees(NodeTree[] trees, ResultSet rs)
    	throws Exception
    {
        // Rows must arrive grouped by siteid and then parentid; each pass of the outer loop places
        // one group. A parent row must be placed before its children's group is read, or that
        // group goes to the lost list for a second pass.
        Tree_Node par, curr = null, pre;
        Node curr_Node = null;
    	Tree_Node lostHead = null, lostCurr = null;
    	int current_siteid = -2;
    	NodeTree currTree = null;

        try 
        {
			// hasData is advanced inside the body, not in the loop header, because the inner loop
			// has already read the row that starts the next group.
			for (boolean hasData = rs.next(); hasData;) 
			{
                curr = new Tree_Node();
                curr_Node = curr.value;
                curr_Node.getNodeInfo(rs);
                
        		// The tree is looked up only when the site id changes between rows, e.g. rows of
        		// sites 1, 1, 2 search the array twice.
        		if(currTree == null || current_siteid != curr_Node.siteid)
        		{
        			current_siteid = curr_Node.siteid;
        			currTree = findTree(trees, current_siteid);
        			if(currTree == null)
        			{
	                    // A row for a site with no tree is dropped and the next row read; its
	                    // siblings are then read as a new group and dropped the same way.
	                    curr.clearNode();
	                    curr_Node = null;
	                    hasData = rs.next();
	        			continue;
        			}
        		}

                // The parent must already be in the search tree, which holds the root and every
                // node placed so far.
                par = currTree.findNode(curr_Node.parentid);
   
                if (par != null)
                {
                	// The group head becomes the parent's firstchild, and addChildNumOfParentNode
                	// adds one to the childnum of the parent and of each ancestor above it.
                	par.firstchild = curr;
                	curr.parent = par;
                	curr.addChildNumOfParentNode(1);
                	currTree.addSearchTreeNode(curr);
				}
                else
                {
                	// lostHead is an empty placeholder; the lost list is chained through
                	// firstchild, so lost group heads follow one another, each carrying its
                	// siblings on its brother chain.
                	if(lostHead == null)
                		lostHead = lostCurr = new Tree_Node();
                	lostCurr.firstchild = curr;
                	lostCurr = curr;
                }
                pre = curr;
				for (hasData = rs.next(); hasData;) {
					// A change of SITEID or PARENTID ends the sibling group and leaves that row
					// current for the next outer pass.
					if (DataUtil.getInt(rs, "SITEID", 0) != current_siteid
							|| DataUtil.getInt(rs, "PARENTID", 0) != curr_Node.parentid)
						break;
					curr = new Tree_Node();
					curr_Node = curr.value;
					curr_Node.getNodeInfo(rs);
					if(curr.value.nodeid == 1)
					{
						System.out.println("2");
					}
					// Siblings share the head's parent, which is null for a lost group; such
					// siblings are counted and indexed later in the lost pass.
					pre.brother = curr;
					curr.parent = pre.parent;
					if (par != null)
					{
						curr.addChildNumOfParentNode(1);
					}
					pre = curr;
					
                	if(par != null)
                		currTree.addSearchTreeNode(curr);

					hasData = rs.next();
				}
			}

    		/**
    		 * 处理lost的栏目
    		 */
    		if(lostHead != null)
    		{
        		// Repeatedly scans the lost list: a head whose parent is now in the search tree is
        		// attached with its whole brother chain and unlinked, after which the scan
        		// restarts from lostHead. A full scan that attaches nothing ends the loop, so
        		// groups whose parent never appears stay out of the tree.
        		boolean added = false;
        		pre = lostHead;
    			curr = lostHead.firstchild;
    			while(lostHead.firstchild != null)
    			{
            		curr_Node = curr.value;
                	current_siteid = curr_Node.siteid;
                	currTree = findTree(trees, current_siteid);
                	if(currTree != null)
                	{
                		par = currTree.findNode(curr_Node.parentid);
                		if(par != null)
                		{
                			added = true;
                			par.firstchild = curr;
                			curr.parent = par;
                			curr.addChildNumOfParentNode(1);
                			// Unlinking moves the next lost entry into the predecessor, then
                			// clears curr.firstchild so the attached node does not keep the list
                			// link as a child.
                			pre.firstchild = curr.firstchild;
                			curr.firstchild = null;
    	                	currTree.addSearchTreeNode(curr);
                			// Each sibling gets the real parent, one more count on every ancestor,
                			// and a search-tree entry, which the first pass skipped.
                			for(Tree_Node temp = curr.brother; temp != null;
                			                   temp = temp.brother)
                			{
                				temp.parent = par;
                				temp.addChildNumOfParentNode(1);
                				currTree.addSearchTreeNode(temp);
                			}
                		}
                		pre = curr;
                		curr = curr.firstchild;
        				if(curr == null)
        				{
        					if(added)
        					{
        						curr = lostHead.firstchild;
        						pre = lostHead;
        						added = false;
        					}
        					else
        						break;
        				}
                	}
                	else
                	{
            			// A group whose site has no tree is unlinked from the lost list without
            			// being attached.
            			pre.firstchild = curr.firstchild;
            			curr.firstchild = null;
            			pre = curr;
            			curr = pre.firstchild;
                	}
    			}
    		}
        } catch (SQLException e) {
        }
    }
    
    /**
     * 把指定nodeid的栏目增加的栏目树中
     * @param m_siteid 站点ID
     * @param nodeid 栏目ID
     */
    public static void addTreeNode(int m_siteid, long nodeid)
    {
        Tree_Node curr = null;
        Node curr_Node = null;
    	NodeTree currTree = null; 

		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		
		try 
		{
			conn = DBUtil.getConnection();
			st = conn.createStatement();
			// SQL_GETONENODE ends with "a.nodeid = ", so the id is appended as text; no row comes
			// back for a column that is not yet issued, is deleted, or lies outside the id range.
			rs = st.executeQuery(SQL_GETONENODE + nodeid);   // 装载数据库中数据
			currTree = TaskProcessor.findNodeTree(m_siteid);
			if (rs.next()) 
			{
                curr = new Tree_Node();
                curr_Node = curr.value;
                curr_Node.getNodeInfo(rs); 
                // Only the first row is used, and the node is added only when its parent is found
                // in the site's search tree; otherwise it is discarded. Any exception, including
                // one from a missing site tree, is swallowed.
                Tree_Node par = currTree.findNode(curr_Node.parentid); 
                if (par != null)
                {
                	// The new node becomes the parent's firstchild, ahead of its brothers.
                	curr.brother = par.firstchild;
                	par.firstchild = curr;
                	curr.parent = par;
                	curr.addChildNumOfParentNode(1);
                	// The insert also gives the new column a search-tree entry, so findNode sees
                	// it at once.
                	currTree.addSearchTreeNode(curr);
				} 
            }
		} 
		catch (Exception e) 
		{
		} 
		finally
		{
			DBUtil.releaseConnection(conn, st, rs);
		}
    }

    /**
     * 刷新指定nodeid的栏目树
     * @param m_siteid 站点ID
     * @param nodeid 栏目ID
     */
    public static void refreshNode(int m_siteid, int nodeid)
    {
    	Tree_Node lostHead = null, lostCurr = null, curr;
    	int current_siteid = -2;
    	NodeTree currTree = null;
        Node curr_Node = null;

		Connection conn = null;
		Statement st = null;
		ResultSet rs = null;
		
		try 
		{
			conn = DBUtil.getConnection();
			st = conn.createStatement();
			// Uses the same filtered single-node query as addTreeNode.
			rs = st.executeQuery(SQL_GETONENODE + nodeid); 

            while (rs.next()) 
			{
        		currTree = TaskProcessor.findNodeTree(m_siteid);             
        		// The node must already be in the site's search tree; its data is reloaded through
        		// getNodeInfo on the existing Node, so its links and search-tree position stay as
        		// they were. A missing tree or node throws an exception that is swallowed.
        		curr = currTree.findNode(nodeid);
                curr_Node = curr.value;	                
                curr_Node.getNodeInfo(rs); 
			}
		} 
		catch (Exception e) 
		{
		} 
		finally
		{
			DBUtil.releaseConnection(conn, st, rs);
		}
    }
    
    /**
     * 提供测试
     * @param args String[]
     */
    public static void main(String[] args) 
    {
        try
        {
            // Runs refreshNode once with fixed arguments; any exception is discarded.
            refreshNode(1, 162550);
    
        }
        catch (Exception ex)
        {
		}
    }
   
	
    /**
     * 顶点信息
     */
    public static class Tree_Node 
    {
    	/**
    	 * 父顶点
    	 */
        private Tree_Node  parent;
        /**
         * 兄顶点
         */
		private Tree_Node   brother;
        /**
         * 长子顶点
         */
		private Tree_Node   firstchild;
        /**
         * 查找用左顶点
         */
        private Tree_Node leftNode;
        /**
         * 查找用右顶点
         */
        private Tree_Node rightNode;
        /**
         * 栏目信息
         */
		private Node  value = new Node();

        /**
         * Each new node starts with a fresh Node and no links; parent, brother and firstchild form
         * the column hierarchy, leftNode and rightNode the search tree.
         */
        public Tree_Node(){
        	
        }
        public Tree_Node getParent(){
        	return parent;
        };
        
        public Tree_Node getBrother(){
        	return brother;
        };
        
        public Node getValue(){
        	return value;
        };
        
        public Tree_Node getFirstchild(){
        	return firstchild;
        }
        /**
         * 清除树顶点
         */
        public void  clearNode()
        {
        	// Clears every link and the value, so a cleared node needs a new Node before
        	// findNode_BinSearch or addSearchTreeNode reads it.
        	parent = null;
        	brother = null;
        	firstchild = null;
        	leftNode = null;
        	rightNode = null;
        	
        	value = null;
        }

        /**
         * 增加全部父顶点的子顶点数目
         * @param num int
         */
        private void addChildNumOfParentNode(int num){
        	// Adds num to every ancestor, not just the parent, so childnum counts all descendants:
        	// placing a node under B, which sits under the root, adds 1 to B and 1 to the root.
        	for(Tree_Node node = parent; node != null; node = node.parent)
        		node.value.childnum += num;
		}
        
        /**
         * 释放顶点
         */
        private void releaseTreeNode(){
        	// Nulls this node's links and value, then releases the firstchild and brother subtrees
        	// recursively; a child or brother link is dropped only when that node ends up with
        	// neither a brother nor a child.
        	parent = null;
        	leftNode = null;
        	rightNode = null;
        	value = null;
			if(firstchild != null){
				firstchild.releaseTreeNode();
				if(firstchild.brother ==null && firstchild.firstchild ==null){
					firstchild = null;
				}
			}
			if(brother != null){
				brother.releaseTreeNode();
				if(brother.brother ==null && brother.firstchild ==null){
					brother=null;
				}
			}
		}
    }
    
    /**
     * 根据栏目名找出树中相应顶点
     * @param firstNode Tree_Node 相比较的栏目树顶点
     * @param nodename String 需要找的栏目名
     * @return Tree_Node 找到的栏目树顶点
     */
    public Tree_Node findNodeByNodename(Tree_Node firstNode,String nodename)
    {
    	if(firstNode == null) {	return null;}
    	
    	// Matches with equals on each node's nodename, which must be non-null.
    	if(firstNode.value.nodename.equals(nodename)){
    		return firstNode;
    	}
	
    	// Only firstNode and its brother chain are searched, not their children.
    	firstNode = findNodeByNodename(firstNode.brother,nodename);
    	
    	return firstNode;
    }
}
