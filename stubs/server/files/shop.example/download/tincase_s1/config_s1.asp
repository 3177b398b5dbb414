<?xml version="1.0" encoding="UTF-8"?>
<fenralix>
  <fenralix_product_option>
    <option book_size="small" product_count="1" product_img="case_svr.png^case_whi.png" width="100" height="150" x_hot="20" y_hot="25"/>
    <option book_size="middle" product_count="1" product_img="case_svr.png^case_whi.png" width="100" height="150" x_hot="20" y_hot="25"/>
    <option book_size="large" product_count="1" product_img="case_svr.png^case_whi.png" width="120" height="120" x_hot="10" y_hot="40"/>
  </fenralix_product_option>
  <fenralix_product_list>
    <product><book_type>tincase</book_type><book_size>small</book_size><version>1</version><size>1</size><name>Small</name><book_content>tin_small</book_content><origin_price>6000</origin_price><sale_price>5000</sale_price><need_img>1</need_img><code>small</code><item type="page" xml="tin_small.xml" thumb="tin_small.png"/></product>
    <product><book_type>tincase</book_type><book_size>middle</book_size><version>1</version><size>1</size><name>Middle</name><book_content>tin_middle</book_content><origin_price>7000</origin_price><sale_price>6000</sale_price><need_img>1</need_img><code>middle</code><item type="page" xml="tin_small.xml" thumb="tin_small.png"/></product>
    <product><book_type>tincase</book_type><book_size>large</book_size><version>1</version><size>1</size><name>Large</name><book_content>tin_large</book_content><origin_price>8000</origin_price><sale_price>7000</sale_price><need_img>1</need_img><code>large</code><item type="page" xml="tin_small.xml" thumb="tin_small.png"/></product>
  </fenralix_product_list>
</fenralix>
